/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, plays them through a bound
 * AudioService, and keeps the play, pause, seek, shuffle and repeat controls in step with that
 * service through local broadcasts. Playlists that the resources mark as expandable are loaded,
 * expanded and saved by the Audio369705_PlaylistManager service, whose results come back as
 * broadcasts handled by PlaylistManagerReceiver; other playlists are built at once from resource
 * arrays in onCreate. Binding and receiver registration follow the lifecycle: onStart binds and
 * registers, onStop saves, unbinds and unregisters, and onServiceConnected reconciles the
 * activity's playlist with the one the service already holds. Context menu actions can set a track
 * as ringtone, notification or alarm sound once the needed permissions are granted, share it,
 * manage its cache entry, or fetch its track info in a background task whose result fills a
 * managed dialog.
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

import com.jalnerex.LaguCintaBikinBaper.AudioService.PlaybackState;
import com.jalnerex.LaguCintaBikinBaper.CacheItem.CacheState;
import com.jalnerex.LaguCintaBikinBaper.Playlist.AdvanceType;
import com.jalnerex.LaguCintaBikinBaper.Playlist.PlaylistExpander;
import com.jalnerex.LaguCintaBikinBaper.Playlist.LoadMode;
import com.jalnerex.LaguCintaBikinBaper.Playlist.RepeatMode;
import com.jalnerex.LaguCintaBikinBaper.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter, so every control event ends up in onClick,
 * onItemClick or onCreateContextMenu below. Its state lives in the fields declared near the end of
 * the class, and most methods read and write those fields directly instead of passing values
 * around.
 */
public class Audio369705 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {
    /**
     * Delegates to the static parentChecker shared by every instance of this class, using the key
     * "material"; the base class decides what a false result means for navigation.
     */
    @Override
    protected boolean isParentReachable()
        {
        return parentChecker.isReachable(this, "material");
        }

    /**
     * Supplies the base class with the class names held in a string-array resource; this class
     * only forwards them.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    /**
     * The same title string is used for the toolbar in onCreate, so analytics and the screen show
     * one name.
     */
    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio369705_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    /**
     * Called by the base class to inflate audio_main; onCreate relies on this layout containing
     * the music_controls stub, the recycler view and the ad container.
     */
    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // This local shadows the field of the same name. It becomes true when the saved dialog
        // flag was set or when a track info fetch was still pending (pendingTrackItem restored),
        // and it only decides the playlist load age further down.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369705_activity_title);

        // The control bar is a ViewStub. Setting the inflated id to -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of overriding it. If inflation
        // yields nothing, the stub is hidden so no empty space is left.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
            {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
                {
                musicControls.setVisibility(View.GONE);
                }
            }

        // Both buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change. The null checks let the screen work with a control
        // layout that lacks either button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The remaining buttons are not cached; their clicks reach onClick, which tells them apart
        // by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view is assumed to be present; unlike the buttons, its absence would fail
        // here. setHasFixedSize tells the RecyclerView that adapter changes do not change its own
        // size.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeIndex starts at -1 and is resolved once per instance; the share actions later pass
        // it to AppStyle.getAppName as the fallback share text.
        if (themeIndex == -1)
            themeIndex = AppStyle.getSourceId(this);

        // Each key read here is written by onSaveInstanceState with the same name, so renaming one
        // side breaks restoration silently. The restored status text is pushed to the title view
        // at once, so the last message survives rotation before the service reconnects.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as a visible dialog: the managed progress dialog reopens on
            // recreation, and its onPrepareDialog restarts the fetch from the restored
            // pendingTrackItem.
            showingTrackInfo = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        Intent intent = this.getIntent();
        if (intent != null)
            {
            // -1 means no track was requested. A value of 0 or more is consumed once, by
            // refreshPlaylistView or onServiceConnected, whichever first runs with both the
            // playlist and the service present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
            }

        // Nothing in the shown code sets this flag to true; refreshPlaylistView and
        // onServiceConnected clear it after use.
        pendingPlaylistLoad = false;
        // When the manager service is idle, the playlist is either requested from it (expandable
        // lists) or built here. When it is already busy, the activity just waits for its
        // broadcast, because starting a second load or expand would run against the one in
        // progress.
        if (!Audio369705_PlaylistManager.isLoadingOrExpanding(this))
            {
            // Expandability is decided from the track type and file arrays. Expandable playlists
            // arrive asynchronously through PlaylistManagerReceiver, so until then the playlist
            // field stays null.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio369705_track_types,
                    R.array.Audio369705_track_files);

            if (playlistExpandable)
                {
                // needRefreshAction keeps the refresh item in the options menu; it is only ever
                // true for expandable playlists.
                needRefreshAction = true;
                // 24 * 60 * 60000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS with the
                // load request. When the track info dialog was open or a fetch was pending, 0 is
                // sent instead.
                long maxAge = 24 * 60 * 60000L;
                if (this.showingTrackInfo || showingTrackInfo)
                    {
                    maxAge = 0;
                    }
                loadPlaylist(maxAge);
                }
            else
                {
                // Static playlists are built synchronously from the four parallel resource arrays.
                // The folder string is also used by onPrepareDialog to open asset files and is
                // passed to SetRingtoneService, so it must match where the assets live.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Audio369705/playlist_836796_647284_369705";
                // addTracks returns the expander to keep using, so its result is assigned back
                // rather than ignored.
                expander = expander.addTracks(this,
                        R.array.Audio369705_track_files,
                        R.array.Audio369705_track_titles,
                        R.array.Audio369705_track_descriptions,
                        R.array.Audio369705_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                // Modes come from the player preferences, so a rebuilt playlist starts with the
                // shuffle and repeat setting the user last chose.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
                }
            }
        else
            {
            // On a first start while the manager is busy, expandability is still worked out so the
            // refresh action appears. After recreation the saved flags are kept as they are
            // instead.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio369705_track_types,
                        R.array.Audio369705_track_files);
            // The options menu usually does not exist yet at this point, so startRefreshAnimation
            // only records startProgressWhenReady, and onCreateOptionsMenu starts the animation
            // later.
            if (Audio369705_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            {
            this.lastRotation = display.getRotation();
            }

        // -1 is the sentinel that makes applyToolbarColors derive the colors from the theme
        // instead of using a given text color.
        applyToolbarColors(-1);
        }

    /**
     * Computes activeColor and inactiveColor and tints every control with them. With -1,
     * activeColor comes from the foreground color of the theme's toolbar_theme style; if that
     * attribute is not set, the previous activeColor stays. inactiveColor equals activeColor
     * unless the toolbar style exists, in which case ThemeUtils derives it. Because -1 is the
     * sentinel, a caller passing opaque white (0xFFFFFFFF, which is -1 as an int) gets the theme
     * color instead.
     */
    private void applyToolbarColors(int toolbarTextColor)
        {
        if (toolbarTextColor == -1)
            {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0)
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        else
            {
            activeColor = toolbarTextColor;
            }

        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon later retint them according to the current mode, and they must run
        // after this so their tint is not overwritten.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
        }

    /**
     * Called by the base class once the toolbar colors are known. A background of -1 means none
     * was supplied, and the control bar keeps its own background. The body text color is forwarded
     * unchanged, where -1 again selects the theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
        {
        if (backgroundColor != -1)
            {
            toolbarColor = backgroundColor;
            LinearLayout buttonsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonsContainer != null)
                buttonsContainer.setBackgroundColor(toolbarColor);
            }

        applyToolbarColors(bodyTextColor);
        }

    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    @Override
    protected void onStart()
        {
        super.onStart();

        // playerType is refreshed from the podcast preferences each time the screen becomes
        // visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while an earlier bind has not connected yet.
        // Both flags are reset in onStop, so each onStart after a stop binds again.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
            {
            serviceBinding = true;
            Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field again. That pairing keeps one registration per start and stop cycle.
        if (audioReceiver == null)
            {
            // All five service broadcasts go to one AudioServiceReceiver, which tells them apart
            // by action string, so a new action must be added both here and there.
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }

        if (ringtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        if (playlistReceiver == null)
            {
            // The playlist actions are prefixed with this activity's manager name, so broadcasts
            // for other playlists do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }

        // On the first start audioService is still null here, so this shows the "no track" state;
        // onServiceConnected calls it again once the service is bound.
        updatePlayerUi();
        }

    /**
     * Runs when the screen comes back after being stopped. For expandable playlists, the manager's
     * status decides what happens: EXPANDED re-runs the expansion, SAVED reloads the stored file
     * with a one-day age limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable)
            {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio369705_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (playlistStatus == PlaylistStatus.SAVED)
                {
                loadPlaylist(24 * 60 * 60000L);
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

    /**
     * Stores the list scroll position and the playlist's player state before the screen loses
     * focus, so refreshPlaylistView can scroll back to the same row later.
     */
    @Override
    protected void onPause()
        {
        super.onPause();
        savePlaylistState();
        configChanging = false;
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        }

    /**
     * An expandable playlist is saved here unless the manager is already saving or expanding, so a
     * second write does not start on top of one in progress. Background sync is cancelled with
     * interruption, the service binding is dropped, and every receiver is unregistered, so no
     * callback touches the views while the screen is stopped.
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        if (playlistExpandable && !Audio369705_PlaylistManager.isSavingOrExpanding(this))
            {
            savePlaylist();
            }

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // Both binding flags are cleared together so the next onStart issues a fresh bindService.
        // audioService itself is kept until onDestroy.
        if (serviceBound)
            {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        if (audioReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
            }

        if (ringtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if (playlistReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // Dropping the cached views makes setTrackTitle and updatePlayerUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        }

    @Override
    protected void onDestroy()
        {
        // Cancelling the fetch keeps its callback from posting a dialog into a destroyed activity.
        // pendingTrackItem has already been written by onSaveInstanceState at this point, so a
        // recreated instance can still restart the fetch.
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingTrackItem = null;

        audioService = null;
        // Stopping the timer ends the ticks that toggle currentTimeView's visibility.
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
        {
        // The keys written here must match those read in onCreate. The track info scroll offset is
        // saved only while that dialog is showing and its scroll view exists; otherwise the key is
        // absent and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        View scrollView;
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
            {
            if (trackInfoView != null)
                {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                    {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
                }
            }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    /**
     * Starts a fresh expansion in the manager service. The expander carries only folder, modes and
     * owner and is built without addTracks; the service receives the track arrays by resource id
     * and, because SAVE_AFTER_EXPANDING is true, writes the result to Audio369705_playlist.json.
     * The new list comes back through the PLAYLIST_EXPANDED broadcast, which reads
     * getCurrentPlaylist and stops the refresh animation started here.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio369705_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Audio369705/playlist_836796_647284_369705";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The manager's current playlist has to be set before the service starts, because the
        // intent carries only resource ids and the file name, not the playlist settings.
        Audio369705_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369705_track_files);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369705_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369705_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369705_track_types);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369705_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
        }

    /**
     * Attaches the playlist to the list and starts any requested playback. The adapter is created
     * once with the row layout; later calls only swap its playlist, so scroll state and view
     * holders are kept. Does nothing when the list view is missing.
     */
    private void refreshPlaylistView()
        {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
            {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio369705);
            playlistView.setAdapter(adapter);
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }

        // Restores the scroll position saved under "listIndex" by savePlaylistState; 0, the top,
        // when nothing was saved yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
            {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
            }

        if (playlist != null && audioService != null)
            {
            // The requested track plays only when the service is stopped, or paused on a different
            // playlist, so playback the user already has going is not interrupted. Example:
            // AutoPlayTrack 2 with the service stopped calls playTrack(2); with the service
            // playing, nothing starts. In both cases autoPlayTrack returns to -1, so the request
            // fires at most once.
            if (autoPlayTrack >= 0)
                {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(sPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlayingPlaylist))
                    {
                    playTrack(autoPlayTrack);
                    }
                autoPlayTrack = -1;
                }
            else if (pendingPlaylistLoad)
                {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean serviceIsPlayingPlaylist = playlist.isSameAs(sPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlayingPlaylist))
                    {
                    playTrack(0);
                    }
                }
            pendingPlaylistLoad = false;
            }
        }

    /**
     * Negative indexes are ignored, so a click that no longer maps to a row does nothing.
     */
    @Override
    public final void onItemClick(int index)
        {
        if (index < 0)
            return;

        playTrack(index);

        getEventName();

        getActivityTitleForAnalytics();
        }

    /**
     * Moves the playlist's cursor, hands the whole playlist to the service and asks it to play the
     * given index. The cursor moves even when the service is not bound yet, but nothing plays
     * then. startService is used in addition to binding, so playback can outlive the activity's
     * binding. The track is taken from the adapter, so the index must be a valid adapter position.
     */
    private void playTrack(int index)
        {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = (AudioItem)adapter.getItem(index);
        if (track != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Forces setTrackTitle to look the title view up again on its next call.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound)
                {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            else
                updatePlayerUi();
            }
        }

    /**
     * A named preferences file holding the shuffle and repeat modes. The list position and player
     * state go instead to getPreferences, which is private to this activity class, so the two sets
     * never share keys.
     */
    private SharedPreferences getPlayerPrefs()
        {
        return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity",
                Context.MODE_PRIVATE);
        }

    /**
     * Applies a repeat mode everywhere it is held: the service, the activity's playlist, the
     * indicator icon and the preferences that getRepeatMode reads. commit writes synchronously, so
     * the next getRepeatMode already sees the new value. The menu passes null to stay silent; the
     * indicator button passes a message to show as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
        {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }

        if (message != null && message.length() > 0)
            showToast(message);
        }

    /**
     * SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only records the mode and does
     * not reorder here. The service's playlist gets the same mode and is shuffled only when
     * hasSameOrder says its order differs from the activity's, so a list whose order already
     * matches is not shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
        {
        if (playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }

        Playlist sPlaylist = null;
        if (audioService != null)
            sPlaylist = audioService.getPlaylist();
        if (sPlaylist != null)
            {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                {
                boolean isSamePlaylist = (playlist != null &&
                        sPlaylist.hasSameOrder(playlist));
                if (!isSamePlaylist)
                    sPlaylist.shuffle();
                }
            }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
                }
            }

        if (message != null && message.length() > 0)
            showToast(message);
        }

    /**
     * The stored name under "REPEAT_MODE" wins, with OFF when nothing was stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallback through
     * the playlist and the service runs only when the preferences object is null. Example: a
     * stored "ALL_TRACKS" returns ALL_TRACKS whatever the playlist holds.
     */
    private RepeatMode getRepeatMode()
        {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
            }
        if (repeatMode == null)
            {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
            }
        return repeatMode;
        }

    /**
     * Same scheme as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the default;
     * an unknown stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode()
        {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(value);
            }
        if (shuffleMode == null)
            {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        return shuffleMode;
        }

    /**
     * Writes the list position, the player state and the current track index to this activity's
     * preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
     * for example when a single row is taller than the list; that case is stored as 0, the top of
     * the list. Nothing is saved when the layout manager is missing.
     */
    private void savePlaylistState()
        {
        int listIndex = 0;
        if (layoutManager != null)
            {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                    {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                        {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", trackIndex);
                        }

                    prefsEditor.commit();
                    }
                }
            }
        }

    // Menu-related code ------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        // Builds the options menu. Share is either promoted to an always-visible action with its
        // own icon or removed. The refresh item exists only for expandable playlists, and
        // refreshMenuItem keeps a reference so the refresh animation can expand and collapse its
        // action view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton)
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

        // A refresh requested before the menu existed was recorded in startProgressWhenReady and
        // is started here, now that the item can show it.
        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Runs each time the menu opens, so the checked radio items always follow the stored
        // modes, even after a toggle from the indicator buttons. Any shuffle mode other than
        // SEQUENTIAL checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
            {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
                {
                ShuffleMode shuffleMode = this.getShuffleMode();
                int shuffleMenuItemId = (shuffleMode ==
                        ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                MenuItem shuffleModeItem = subMenu.findItem(shuffleMenuItemId);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
                }
            }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
            {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
                {
                RepeatMode repeatMode = this.getRepeatMode();
                // OFF's item is the starting value, so a mode the switch does not list still
                // checks OFF.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                    {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    }

                MenuItem repeatModeItem = subMenu.findItem(repeatMenuItemId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Items not marked handled fall through to the base class. The shuffle cases never set
        // handled, so they change the mode and then also reach super.onOptionsItemSelected. The
        // repeat cases act only when a playlist exists; otherwise the base class gets the item.
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId)
            {
            // This item always answers with the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                {
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                }
                break;

            // The stop request is sent to the service's own class with its stop action; without a
            // bound service it is dropped, yet it still counts as handled.
            case R.id.stop:
                if (audioService != null)
                    this.startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                    }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    }
                break;

            // Share text priority: the service's now-playing text when it is not empty and not the
            // no_track text, then the shareable URI of the service's current item, appended after
            // a space; otherwise the activity playlist's current track through
            // buildNowPlayingText. Example: text "Song A" with a shareable item URI U gives
            // listening_to("Song A") + " " + U.
            case R.id.share:
                {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack())
                    {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(this.getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, nowPlayingText);

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUri())
                        {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += nowPlayingItem.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(nowPlayingItem);
                    }

                // Only an empty result falls back to the app name. buildNowPlayingText always
                // wraps its text in R.string.listening_to, so its result is never empty as long as
                // that string is not empty.
                if (shareMessage.length() == 0)
                    {
                    String siteTitle = AppStyle.getAppName(this, themeIndex);
                    shareMessage = getString(R.string.listening_to, siteTitle);
                    }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                }
                break;

            // The scroll position is saved first, so the list can return to the same row when the
            // expanded playlist replaces the current one.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

        return (handled || super.onOptionsItemSelected(item));
        }

    /**
     * True only when both the service and the playlist exist and isSameAs matches them. Broadcast
     * handling, the player UI and the prev and next buttons all use this to decide whether the
     * service is playing what this screen shows.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        if (audioService == null)
            return false;
        else if (playlist == null)
            return false;
        else
            {
            Playlist sPlaylist = audioService.getPlaylist();
            return playlist.isSameAs(sPlaylist);
            }
        }

    /**
     * Each item's id is the track index and its group id is the action, which is how
     * onContextItemSelected decodes the choice. This method adds only groups 6, 1, 2, 3 and 4. A
     * track that resolves to null gets the generic header and no info item. The ringtone entry
     * also needs a device with phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
        {
        if (playlist != null)
            {
            if (playlist.isValidIndex(trackIndex))
                {
                AudioItem track = playlist.getItem(trackIndex);
                if (track == null)
                    {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }
                else
                    {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                    }

                if (canSetRingtone)
                    {
                    if (this.hasPhoneService())
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }

                if (canSetNotificationSound)
                    {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                    }

                if (canSetAlarmSound)
                    {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                    }

                if (canShare)
                    {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                    }
                }
            }
        }

    /**
     * Decodes the chosen item: the group picks the action and the item id is the track index. An
     * id of -1 goes to the base class. Every group listed in the switch returns true, even when
     * its preconditions (a playlist, a bound service) skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        Intent intent = null;
        String nowPlayingText;
        int groupId = item.getGroupId();
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        switch (groupId)
            {
            case 1:    // ringtone
                if (canSetRingtone)
                    {
                    // Setting system sounds needs the system-settings write grant first. When it
                    // is missing, the user is sent to the settings screen, and onActivityResult
                    // with request code 50 resumes through setRingtoneWithPermission.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                break;

            case 2:    // notification sound
                if (canSetNotificationSound)
                    {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                break;

            case 3:    // alarm sound
                if (canSetAlarmSound)
                    {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                break;

            case 4:    // share
                if (canShare)
                    {
                    if (playlist != null)
                        {
                        AudioItem selectedTrack = playlist.getItem(itemIndex);
                        if (selectedTrack != null)
                            {
                            // The share text for a chosen track goes through the same formatting
                            // as the options menu's share, with the app name used when the result
                            // is empty.
                            nowPlayingText = buildNowPlayingText(selectedTrack);
                            if (nowPlayingText.length() == 0)
                                {
                                String siteTitle = AppStyle.getAppName(this, themeIndex);
                                nowPlayingText = getString(R.string.listening_to, siteTitle);
                                }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                        else
                            {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                    if (intent != null)
                        this.startActivity(intent);
                    }
                break;

            case 6:    // info
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null)
                        {
                        // Storing the item before showDialog(3) is required: that dialog's
                        // onPrepareDialog reads pendingTrackItem to decide which fetch to start.
                        this.pendingTrackItem = selectedItem;
                        this.showDialog(3);
                        }
                    }
                break;

            // Queues a cache download that starts playback when it finishes. The play intent is
            // wrapped in a PendingIntent with its own request code from IdGenerator;
            // PendingIntents that differ only in extras resolve to the same one, so a distinct
            // code keeps earlier downloads from overwriting this one. A nested PendingIntent lets
            // the service reload the playlist from Audio369705_playlist.json first. Live streams
            // and non-cacheable items are skipped.
            case 11:    // cache download
                {
                boolean autoplay = true;
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null)
                        {
                        if (selectedItem.isCacheable() &&
                                (!selectedItem.type.isLiveStream()))
                            {
                            int intentId = IdGenerator.next();

                            Playlist sPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent audioIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", itemIndex);
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                            if (sPlaylist != null)
                                audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", sPlaylist.id);
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369705_PlaylistManager.getActionPrefix());
                            if (title != null && (!title.isEmpty()))
                                audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio369705_PlaylistManager.createLoadIntent(this, "Audio369705_playlist.json");
                            audioIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent syncPendingIntent = PendingIntent.getService(this,
                                    intentId, audioIntent, 0);

                            if (syncPendingIntent != null)
                                {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with matching extras, so
                                // both routes carry the URI, the autoplay flag and the play
                                // intent.
                                if (audioCacheService != null)
                                    {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false,
                                            autoplay, syncPendingIntent);
                                    }
                                else
                                    {
                                    Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", autoplay);
                                    cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT",
                                            syncPendingIntent);
                                    this.startService(cacheIntent);
                                    }

                                getEventName();

                                getActivityTitleForAnalytics();
                                }
                            else
                                {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Same download as group 11 but with AUTOPLAY false and no play intent, so the file is
            // only stored.
            case 12:    // cache save
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null)
                        {
                        if (selectedItem.isCacheable() &&
                                (!selectedItem.type.isLiveStream()))
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.download(selectedItem.uri);
                                }
                            else
                                {
                                Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                                }
                            }
                        }
                    }
                break;

            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null)
                    {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null)
                        {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                break;

            case 14:    // play
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:    // play
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing applies only when the service is playing this playlist and the chosen row is
            // its current track, so a row's menu cannot pause a different track. The start
            // position and autoplay flag are reset before the pause request is sent.
            case 16:    // pause
                if (audioService != null && playlist != null)
                    {
                    boolean success = false;
                    boolean serviceIsPlayingPlaylist =
                            (playlist.isSameAs(audioService.getPlaylist()));
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
                        {
                        success = true;
                        }
                    if (success)
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                break;

            // Same guard as pause: only the current track of the playlist the service is playing
            // can be stopped from its row.
            case 17:    // stop
                if (audioService != null && playlist != null)
                    {
                    boolean success = false;
                    boolean serviceIsPlayingPlaylist =
                            (playlist.isSameAs(audioService.getPlaylist()));
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
                        {
                        success = true;
                        }
                    if (success)
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                break;

            // Rewinds a track's saved position. For the playing track the service also seeks to 0.
            // In both branches the cache service's progress for the track's URI is set to 0 when
            // it is bound. Example: a track that is not current, with no cache service bound,
            // changes nothing, and the list is not redrawn.
            case 18:    // reset
                if (audioService != null && playlist != null)
                    {
                    boolean refreshData = false;

                    boolean serviceIsPlayingPlaylist =
                            (playlist.isSameAs(audioService.getPlaylist()));
                    if (serviceIsPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
                        {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            {
                            String fileName = playlist.getUri(itemIndex);
                            audioCacheService.setProgress2(fileName, 0);
                            }
                        refreshData = true;
                        }
                    else
                        {
                        if (audioCacheService != null)
                            {
                            String fileName = playlist.getUri(itemIndex);

                            audioCacheService.setProgress2(fileName, 0);

                            refreshData = true;
                            }
                        }
                    if (refreshData)
                        {
                        if (playlistView.getAdapter() != null)
                            playlistView.getAdapter().notifyDataSetChanged();
                        }
                    }
                break;

            // Deletes the cached copy, either directly through the bound cache service or with a
            // DELETE intent carrying the URI.
            case 19:    // delete from cache
                if (playlist != null)
                    {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null)
                        {
                        if (audioCacheService != null)
                            {
                            audioCacheService.deleteCached(selectedItem.uri);
                            }
                        else
                            {
                            Intent cacheIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
                            this.startService(cacheIntent);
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
     * Second step of setting a system sound: needs external storage write permission. The type and
     * track are kept in the pending fields, because the permission dialog and the system request
     * return through callbacks. The request code is the menu type (1, 2 or 3), and
     * onRequestPermissionsResult matches on it. When permission is already granted, the sound is
     * set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int trackIndex)
        {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clicklistener =
                        new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                                {
                                // One listener serves both dialog buttons, so any answer other
                                // than the positive button clears the pending request.
                                switch (which)
                                    {
                                    case DialogInterface.BUTTON_POSITIVE:{
                                        ActivityCompat.requestPermissions(Audio369705.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        }
                                        break;

                                    default:{
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        }
                                    }
                                }
                            };
                DialogInterface.OnCancelListener cancellistener =
                        new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialog)
                                {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                }
                            };

                showPermissionDialog(message, clicklistener, cancellistener);
                }
            else
                {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                }
            }
        else
            {
            // Menu type 3 (alarm) becomes 4 for setAsRingtone, while 1 and 2 pass through
            // unchanged; getRingtoneTypeName expects these converted values.
            switch (ringtoneType)
                {
                case 1:{
                    setAsRingtone(trackIndex, 1);
                    }
                    break;

                case 2:{
                    setAsRingtone(trackIndex, 2);
                    }
                    break;

                case 3:{
                    setAsRingtone(trackIndex, 4);
                    }
                    break;

                default:{
                    // do nothing
                    }
                }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
            }
        }

    /**
     * Both buttons share one click listener, and the listener tells them apart by the which
     * argument; dismissing the dialog by other means reaches the cancel listener.
     */
    private void showPermissionDialog(final String message,
            DialogInterface.OnClickListener clicklistener,
            DialogInterface.OnCancelListener cancellistener)
        {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clicklistener)
                .setNegativeButton(android.R.string.cancel, clicklistener)
                .setOnCancelListener(cancellistener)
                .create()
                .show();
        }

    /**
     * The request code is the menu ringtone type set in setRingtoneWithPermission, and type 3 maps
     * to 4 here as well. An empty grant array counts as a refusal. The pending fields are cleared
     * after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case 1:    // ringtone
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneTrack, 1);
                }
                break;

            case 2:    // notification sound
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneTrack, 2);
                }
                break;

            case 3:    // alarm sound
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingRingtoneTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
        }

    /**
     * Explains why the system-settings write grant is needed, then opens the settings screen for
     * this package with request code 50. The pending type and track survive the trip, so
     * onActivityResult can continue; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
            int trackIndex)
        {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clicklistener =
                new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:{
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));

                                startActivityForResult(intent, 50);
                                }
                                break;

                            default:{
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                }
                            }
                        }
                    };
        DialogInterface.OnCancelListener cancellistener =
                new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        }
                    };

        showPermissionDialog(message, clicklistener, cancellistener);
        }

    /**
     * Before API 23 the grant was part of the install-time permissions, so no runtime check is
     * made and true is returned.
     */
    private boolean canWriteSettings()
        {
        if (Build.VERSION.SDK_INT >= 23)
            {
            return Settings.System.canWrite(this);
            }
        else
            return true;
        }

    // ---------- Track info ----------------------------------------------------

    void showTrackInfo(final AudioItem item, final StreamInfo info)
        {
        // Stream and remote results that have no file tags go through here with null tags, so
        // artist, album and year are cleared.
        showTrackInfo(item, info, null);
        }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void showTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags)
        {
        // Clearing the task and the pending item first means a later onSaveInstanceState no longer
        // stores an item to re-fetch. The dialog work is posted because results can arrive from
        // background task callbacks; the handler was created with the activity, so the Runnable
        // runs on the UI thread. The progress dialog is removed before the info dialog is shown.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            {
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    removeDialog(3);
                    applyTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfoUri(item.uri);
                    }
                });
            }
        }

    // The tag callbacks (TrackInfoDialogCallback, FallbackTrackInfoRunnable) drop the finished fetch, as showTrackInfo does
    void resetTrackInfo()
        {
        trackInfoTask = null;
        pendingTrackItem = null;
        }

    // A new track info dialog opens at its top; onPrepareDialog fills its rows
    void refreshTrackInfoFields()
        {
        trackInfoScrollY = 0;
        }

    /**
     * True for a non-null URI that differs from lastTrackInfoHtml. In the shown code that field is
     * only ever set from the "LastBad7Html" saved key, so for live streams this decides whether a
     * fetch starts or the dialog opens with empty stream info.
     */
    private boolean hasNewTrackInfoUri(String uri)
        {
        return uri != null && !uri.equals(lastTrackInfoHtml);
        }

    /**
     * With real stream info (non-null and not the StreamInfo.empty() instance), the title joins
     * the item title and the stream's song title with two line separators. Example: item "Radio X"
     * and song "Tune" give "Radio X", a blank line, then "Tune". The stream text has five lines:
     * online or offline status (nonzero status means online), current and unique listeners, peak,
     * maximum and bitrate. Without stream info, the stream row gets an empty string and is hidden.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info, TrackInfo tags)
        {
        if (info != null && info != StreamInfo.empty())
            {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
            }
        else
            {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            }
        // Artist, album and year come from the file's tags; without tags they are cleared, so
        // their rows are hidden by showInfoRow.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
        }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown during a
     * fetch. The info dialog's view is kept in trackInfoView, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position. OK and cancel both clear showingTrackInfo, so
     * a later save does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog;
        switch (id)
            {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                                {
                                showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case 3:
                {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) creates a new one. When no task is running, the cancel
                // changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                        {
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
            }
        return dialog;
        }

    /**
     * For dialog 2, fills each row from the track info fields and hides rows that are empty. For
     * dialog 3, starts the fetch for pendingTrackItem: stream info for live streams, embedded tags
     * for assets, and remote tags for everything else. Each path ends in showTrackInfo, which
     * swaps the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
            {
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset is restored only when the description row is shown; the scroll
                // is posted so it runs after the dialog has been laid out, when the content height
                // is known.
                if (showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription))
                    {
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        {
                        scrollView.post(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        else if (id == 3)
            {
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
                {
                if (item.type.isLiveStream())
                    {
                    // A new stream URI starts RemoteTrackInfoTask. When the URI matches
                    // lastTrackInfoHtml, the dialog opens at once with empty stream info, so only
                    // the item's own title and description appear.
                    if (hasNewTrackInfoUri(item.uri))
                        {
                        this.pendingTrackItem = item;
                        RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener()
                            {
                            @Override
                            public void onResult(StreamInfo result)
                                {
                                showTrackInfo(item, (StreamInfo)result);
                                }
                            };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                        return;
                        }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                    }

                this.pendingTrackItem = item;
                InfoCallback listener = new InfoCallback()
                    {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                        {
                        showTrackInfo(item, null, result);
                        }
                    };
                // Asset paths are the playlist folder plus "/" plus the item URI, or the bare URI
                // when there is no folder. Example: folder
                // "Audio369705/playlist_836796_647284_369705" and URI "a.mp3" open
                // "Audio369705/playlist_836796_647284_369705/a.mp3".
                if (item.isAsset())
                    {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                        {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                        }
                    catch (IOException e)
                        {
                        // When the asset cannot be opened, the dialog still opens, without tags;
                        // the call is posted so it runs after the current prepare.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null)
                            {
                            handler.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    showTrackInfo(item, null);
                                    }
                                });
                            }
                        return;
                        }
                    }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
                }

            // With no pending item there is nothing to fetch. Removal is posted because the dialog
            // is still being prepared inside showDialog; the posted removal runs only after that
            // call has returned.
            if (handler != null)
                {
                handler.post(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        removeDialog(3);
                        }
                    });
                }
            }
        }

    // Shows or hides one heading/line/text row of the track info dialog.
    // Returns true when the text was shown.
    private boolean showInfoRow(int headingId, int lineId, int textId, String text)
        {
        // Needs trackInfoView to be non-null; onPrepareDialog checks that before calling. Returns
        // false even for non-empty text when the text view is missing. Example: an empty year
        // hides its heading, line and text and returns false.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0)
            {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (textView != null)
                {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return true;
                }
            }
        else
            {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (textView != null)
                textView.setVisibility(View.GONE);
            }
        return false;
        }

    /**
     * Request code 50 is the system write-settings screen. Its result code is ignored and only a
     * fresh canWriteSettings check counts. If the grant is now present and a request is still
     * pending, it continues at the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        if (requestCode == 50)
            {
            if (canWriteSettings())
                {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1)
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            else
                {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports a
     * device without phone radio.
     */
    private boolean hasPhoneService()
        {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    /**
     * The checks run in order, and each failure shows its own toast and returns: external storage
     * mounted, playlist present, index valid, not a live stream, and, for type 1 (ringtone), phone
     * service available. Passing all of them hands the item, the playlist folder and the type to
     * SetRingtoneService. The type must be the converted value 1, 2 or 4.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
        {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex))
                    track = playlist.getItem(trackIndex);
                if (track != null)
                    {
                    if (track.type.isLiveStream())
                        {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                        }
                    if (!hasPhoneService() && ringtoneType == 1)
                        {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                        }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                    }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
                }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }

    /**
     * Takes the converted types used by setAsRingtone: 4 is alarm, 1 is ringtone and 2 is
     * notification sound. Any other value throws, so passing the menu value 3 would raise
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
        {
        if (ringtoneType != 4)
            {
            switch (ringtoneType)
                {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        return getString(R.string.alarm_sound);
        }

    /**
     * The title gets a parenthesised list of whichever of artist, album and year are present,
     * joined by ", ". Example: title "Song", artist "A", album "B" and no year give "Song (A, B)";
     * with a shareable URI U this becomes "Song (A, B) U". An untitled item falls back to its URI
     * alone. The result is always wrapped in R.string.listening_to, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
        {
        String text = "";
        if (item != null)
            {
            String title = item.title;
            if (title != null && title.length() > 0)
                {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                    {
                    String details = title + " (";
                    if (hasArtist)
                        {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                        }
                    else if (hasAlbum)
                        {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                        }
                    else if (hasYear)
                        {
                        details = details + year;
                        }
                    title = details + ")";
                    }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
                }
            else
                {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
                }
            }
        return getString(R.string.listening_to, text);
        }

    /**
     * False without a bound cache service or with an empty path; otherwise the cache service maps
     * the stored name to a file path, and the file is checked on disk.
     */
    private boolean isCachedFileExists(String path)
        {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
        }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * When the service's list is not isEqualTo the activity's playlist and not isSameAs the new
     * one, the service is left untouched. Otherwise the service's current index is reused if it
     * still points at the item being played; if not, the item is searched for in the new list by
     * identity, then by URI. Example: the service says index 3, but a different item is playing
     * and that item sits at 5 in the new list, so the new list's current index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        if (audioService != null && newPlaylist != null)
            {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null)
                {
                Playlist.checkState();
                if (!sPlaylist.isEqualTo(playlist))
                    {
                    if (!sPlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = sPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            (!AudioItem.areSame(
                                    sPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())))
                        {
                        AudioItem mpItem = audioService.getCurrentItem();
                        if (mpItem != null)
                            {
                            trackIndex = newPlaylist.indexOf(mpItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(mpItem.uri);
                            }
                        else
                            trackIndex = -1;
                        }

                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                // The new list takes over the service's playback state before replacing the old
                // one, so row indicators keep showing what is playing.
                newPlaylist.playerState = audioService.getState();
                }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
            }
        }

    // ---------- Broadcast receivers ----------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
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
     * Background pass that reconciles each track's cache entry with the file on disk and with
     * current playback. It runs off the UI thread and reads the outer activity's fields through
     * the activity field, which must be set before execute. The Boolean result tells onPostExecute
     * whether any entry changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Audio369705 activity;

        @Override
        protected final Object doInBackground(Object[] params)
            {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
                {
                AudioItem selectedItem;

                // Both settings are read once per pass, so a change during the loop takes effect
                // on the next run.
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean cacheDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                    {
                    Playlist sPlaylist = activity.audioService.getPlaylist();
                    boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(sPlaylist);
                    // When the service plays a different playlist, AudioItem.empty() is compared
                    // instead of the real item, and the state updates below also require
                    // currentPlaylistIsPlaying.
                    AudioItem nowPlayingItem = currentPlaylistIsPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    String selectedUri;
                    CacheItem cacheItem;

                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks; index++)
                        {
                        // Checking for cancellation at each track lets onStop's cancel(true) end
                        // the loop between tracks.
                        if (isCancelled())
                            break;

                        selectedItem = activity.playlist.getItem(index);
                        if (selectedItem == null)
                            continue;

                        selectedUri = selectedItem.uri;

                        boolean isSelectedItemPlaying = selectedItem.isSameAs(nowPlayingItem);
                        if (activity.audioCacheService.hasEntry(selectedUri))
                            {
                            cacheItem = activity.audioCacheService.getItem(selectedUri);
                            // A cached entry whose file is gone, or that caching no longer allows,
                            // loses its cached flag. A DOWNLOADED entry without the flag gains it
                            // when its file exists, or otherwise falls back to NONE. Either change
                            // marks the list for redrawing.
                            if (cacheItem.cached)
                                {
                                if (!(cacheAllowed && activity.isCachedFileExists(cacheItem.fileName)))
                                    {
                                    activity.audioCacheService.setFlag(selectedUri, false);
                                    result = true;
                                    }
                                }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                if (cacheAllowed && activity.isCachedFileExists(cacheItem.fileName))
                                    {
                                    activity.audioCacheService.setFlag(selectedUri, true);
                                    }
                                else
                                    {
                                    activity.audioCacheService.setState(selectedUri,
                                            CacheState.NONE);
                                    }
                                result = true;
                                }

                            CacheState cacheState = cacheItem.state;
                            // With auto download on, queued cacheable non-stream tracks start
                            // downloading. An entry left in PLAYING or STREAMING that is no longer
                            // the playing track of this playlist is set to STOPPED.
                            if (cacheDownloadEnabled && cacheState == CacheState.QUEUED)
                                {
                                if (selectedItem.isCacheable())
                                    {
                                    if (!selectedItem.type.isLiveStream())
                                        {
                                        activity.audioCacheService.download(selectedItem.uri);
                                        }
                                    }
                                }
                            else if (cacheState == CacheState.PLAYING ||
                                    cacheState == CacheState.STREAMING)
                                {
                                if (!currentPlaylistIsPlaying || !isSelectedItemPlaying)
                                    {
                                    activity.audioCacheService.setState(selectedUri,
                                            CacheState.STOPPED);
                                    result = true;
                                    }
                                }
                            }

                        // The track that is actually playing gets STREAMING or PLAYING from the
                        // service, or PAUSED while paused; a stopped service leaves its state as
                        // it is.
                        if (currentPlaylistIsPlaying && isSelectedItemPlaying)
                            {
                            if (activity.audioService.isPlaying())
                                {
                                if (activity.audioService.isStreaming())
                                    {
                                    activity.audioCacheService.setState(selectedUri,
                                            CacheState.STREAMING);
                                    result = true;
                                    }
                                else
                                    {
                                    activity.audioCacheService.setState(selectedUri,
                                            CacheState.PLAYING);
                                    result = true;
                                    }
                                }
                            else if (activity.audioService.isPaused())
                                {
                                activity.audioCacheService.setState(selectedUri,
                                        CacheState.PAUSED);
                                result = true;
                                }
                            }
                        }
                    }
                else
                    {
                    // Without a bound audio service only the cached-flag and downloaded-state
                    // reconciliation runs; playback states stay as they are.
                    String selectedUri;
                    CacheItem cacheItem;

                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks; index++)
                        {
                        if (isCancelled())
                            break;

                        selectedItem = activity.playlist.getItem(index);
                        if (selectedItem == null)
                            continue;

                        selectedUri = selectedItem.uri;
                        if (activity.audioCacheService.hasEntry(selectedUri) == false)
                            continue;

                        cacheItem = activity.audioCacheService.getItem(selectedUri);
                        if (cacheItem.cached)
                            {
                            if (cacheAllowed && activity.isCachedFileExists(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setFlag(selectedUri, false);
                            result = true;
                            }
                        else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                            if (cacheAllowed && activity.isCachedFileExists(cacheItem.fileName))
                                activity.audioCacheService.setFlag(selectedUri, true);
                            else
                                activity.audioCacheService.setState(selectedUri,
                                        CacheState.NONE);
                            result = true;
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                AudioCacheService audioCacheService = activity.audioCacheService;
                }
            return new Boolean(result);
            }

        /**
         * A cancelled task redraws nothing, even if some entries had already changed, since onStop
         * cancels it while the screen is going away.
         */
        @Override
        protected final void onPostExecute(Object object)
            {
            Boolean result = (Boolean)object;

            if (!isCancelled())
                {
                if (result && activity.playlistView != null)
                    {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        @Override
        protected final void onCancelled()
            {
            }
        }

    // ---------- Broadcast receivers ----------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
        {
        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so
         * another screen's playback does not move these controls. STATE_CHANGED requires the state
         * extra to be a PlaybackState name; valueOf throws for a missing or unknown name. Every
         * state change redraws the list, so row indicators follow playback.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                {
                return;
                }
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action))
                {
                String stateText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state)
                    {
                    // Playing refreshes the whole player UI, which also restarts the position
                    // updates, then shows pause and stops the blinking.
                    case Playing:
                        {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        }
                        break;

                    // Paused shows play and makes the current time blink through blinkTimer until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            {
                            blinkTimer.start();
                            }
                        break;

                    // Stopped rewinds the seek bar and time to 0:00. The title is blanked unless
                    // it already shows the no_track text, which stays visible.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // Preparing shows the now-playing text at once and the pause button, so the
                    // user sees the tap take effect before the audio starts.
                    case Preparing:
                        {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        }
                        break;

                    default:
                        // do nothing
                        break;
                    }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action))
                {
                // Position updates are dropped while seekBar is null; it is looked up by
                // updatePlayerUi or the Stopped case.
                if (seekBar != null)
                    {
                    int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                // An empty text becomes the no_track string. While the service is stopped, a new
                // text is replaced by an empty one unless the title currently reads no_track.
                // Example: stopped with the title "", an incoming "Song" is shown as "".
                String titleText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0)
                    {
                    titleText = getString(R.string.no_track);
                    }
                else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                    titleText = "";
                    }
                setTrackTitle(titleText);
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action))
                {
                // A service error replaces the title text; a broadcast without a message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
                }
            }
        }

    /**
     * Applies the manager's results. LOADED and EXPANDED take getCurrentPlaylist, reapply the
     * stored shuffle and repeat modes, sync the service, and refresh the list and icons.
     * serviceIsPlayingPlaylist is computed against the old playlist before it is replaced; it also
     * counts a service with no playlist. It stays false without a service, which is why the
     * setPlaylist call later needs no null check. NOT_LOADED falls back to expansion from
     * resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                boolean serviceIsPlayingPlaylist = false;
                if (audioService != null)
                    {
                    Playlist sPlaylist = audioService.getPlaylist();
                    serviceIsPlayingPlaylist = sPlaylist == null || sPlaylist.isSameAs(playlist);
                    }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio369705_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only a loaded playlist is saved here; the expansion request already asked
                    // the manager to save after expanding.
                    savePlaylist();

                    if (serviceIsPlayingPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }

                    updatePlayerUi();

                    if (audioService != null)
                        {
                        if (isPlayingCurrentPlaylist())
                            {
                            if (audioService.getState() == PlaybackState.Paused)
                                {
                                // Blink the current time.
                                if (blinkTimer != null)
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                expandPlaylist();
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                boolean serviceIsPlayingPlaylist = false;
                if (audioService != null)
                    {
                    Playlist sPlaylist = audioService.getPlaylist();
                    serviceIsPlayingPlaylist = sPlaylist == null || sPlaylist.isSameAs(playlist);
                    }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio369705_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                    {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsPlayingPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        }
                    }
                // The animation stops even when no expanded playlist came back, so the refresh
                // action never stays spinning.
                stopRefreshAnimation();
                }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.broadcast.ERROR".equals(action))
                {
                // A missing status is ignored, and a status that is not a PlaylistStatus name
                // makes valueOf throw. Only ERROR_EXPANDING stops the refresh animation.
                String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (status == null)
                    return;

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        {
                        // do nothing
                        }
                    }
                }
            }
        }

    // ---------- ServiceConnection classes ----------------------------------

    private ServiceConnection audioConnection = new ServiceConnection()
        {
        // Takes the service from the binder, marks it bound and syncs the UI, blinking the time if
        // this playlist is paused. An empty service gets this playlist. One that isSameAs it is
        // adopted instead, so its index and state come from the service. A pending autoplay, or a
        // pending load, then starts. serviceBinding is left true until onStop, so onStart does not
        // bind again in the meantime.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
            {
            ServiceBinder binder = (ServiceBinder)ibinder;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            Audio369705.this.updatePlayerUi();

            if (audioService != null)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    if (audioService.getState() == PlaybackState.Paused)
                        {
                        // Blink the current time.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        }
                    }
                }

            if (playlist != null && audioService != null)
                {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null ||
                        sPlaylist.size() == 0)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    }
                else if (playlist.isSameAs(sPlaylist))
                    {
                    playlist = sPlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        {
                        adapter.setPlaylist(sPlaylist);
                        }
                    }

                if (autoPlayTrack >= 0)
                    {
                    Audio369705.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                    }
                else if (pendingPlaylistLoad)
                    {
                    Audio369705.this.playTrack(0);
                    pendingPlaylistLoad = false;
                    }
                }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
            {
            ServiceBinder binder = (ServiceBinder)ibinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio369705_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName name)
            {
            cacheBound = false;
            pendingInfoTask = null;
            }
        };

    // ----------------------------------------------------------------------

    private Playlist playlist;
    /**
     * Set when dialog 2 is created and read by onPrepareDialog, showInfoRow and
     * onSaveInstanceState. It keeps the view of the most recently created info dialog.
     */
    private View trackInfoView;
    /**
     * Null when the refresh action is absent or the menu is not built yet; start and stop of the
     * refresh animation then only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reset to 0 whenever
     * new track info is shown.
     */
    int trackInfoScrollY;
    int themeIndex = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is outstanding. It is saved as "GettingTrackInfo", so a
     * recreated activity treats the info dialog as open and restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task; the progress dialog's cancel, onDestroy and showTrackInfo clear it.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastTrackInfoHtml;
    private boolean playlistExpandable;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed;
     * needRefreshAction decides whether the menu keeps its refresh item.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Mirrors the title text even when the title view cannot be found, so saved state and the
     * no_track comparisons use the last text that was set.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MetadataLoader pendingInfoTask;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no request is pending. While one is pending, the type holds the menu group (1, 2 or
     * 3) and the track holds the row index.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;

    /**
     * Tints for the controls, recomputed by applyToolbarColors; the initial values apply only when
     * no theme color can be resolved.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Cached seek bar; onStop clears it and updatePlayerUi looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private boolean blinkState = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    private boolean pendingPlaylistLoad;
    private boolean configChanging;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * marks a bindService call that has been issued.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags control which context menu entries are offered and whether their actions run.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true, canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareButton = true;
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
    private static boolean enabled = true;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted by track
     * info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Each tick flips the current time between visible and invisible, which gives the paused-time
     * blink. stopTitleBlink stops the timer and forces the view visible, so it never stays hidden
     * after the blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeView == null)
                return;

            if (blinkState)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
            }});

    /**
     * Updates the seek bar and time from the service once per second. It reposts itself only while
     * the service reports playing, so the updates end by themselves after pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int position = audioService.getPosition();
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
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

    /**
     * Track index requested through the "AutoPlayTrack" extra; -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Looks the view up lazily and keeps it; a layout without the view makes the call do nothing.
     */
    private void setTotalTime(String time)
        {
        if (totalTimeView == null)
            {
            totalTimeView = (TextView)findViewById(R.id.time_total);
            }
        if (totalTimeView != null)
            totalTimeView.setText(time);
        }

    private void setCurrentTime(String time)
        {
        if (currentTimeView == null)
            {
            currentTimeView = (TextView)findViewById(R.id.time_current);
            }
        if (currentTimeView != null)
            currentTimeView.setText(time);
        }

    /**
     * statusText changes first, so the text is remembered even when the title view is missing.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if (titleView == null)
            {
            titleView = (TextView)findViewById(R.id.track_title);
            }
        if (titleView != null)
            titleView.setText(title);
        }

    /**
     * Only acts once currentTimeView has been found; stopping the timer alone could leave the time
     * hidden, so the view is made visible as well.
     */
    private void stopTitleBlink()
        {
        if (blinkTimer != null && currentTimeView != null)
            {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * When the service is playing this playlist, prev and next go to the service; otherwise they
     * only move the activity playlist's cursor and redraw the list, and nothing starts playing.
     * The shuffle indicator toggles between the two modes. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View v)
        {
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play)
            {
            if (audioService != null)
                {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

                this.startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                }
            }
        else if (viewId == R.id.pause)
            {
            if (audioService != null)
                {
                this.startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            }
        else if (viewId == R.id.stop)
            {
            if (audioService != null)
                {
                this.startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            }
        else if (viewId == R.id.prev)
            {
            if (isPlayingCurrentPlaylist())
                {
                this.startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                }
            else
                {
                if (playlist != null)
                    {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (viewId == R.id.next)
            {
            if (isPlayingCurrentPlaylist())
                {
                this.startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                }
            else
                {
                if (playlist != null)
                    {
                    playlist.advance(AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        else if (viewId == R.id.indicator_shuffle)
            {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        else if (viewId == R.id.indicator_repeat)
            {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    ;    // do nothing
                }
            }
        }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * startProgressWhenReady, so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation()
        {
        if (refreshMenuItem != null)
            {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    /**
     * Clearing the deferred flag too keeps a menu built later from starting an animation that was
     * already stopped.
     */
    void stopRefreshAnimation()
        {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
        }

    /**
     * The seek bar is looked up on every call, and without it the controls are left unchanged. If
     * the service is missing or plays another playlist, everything resets to the no_track state.
     * Otherwise the seek bar range, position and times come from the service. The title is
     * replaced only when it is empty or no_track, so an error text stays. Position updates start
     * after one second while playing. A duration of -1 shows "0:00".
     */
    private void updatePlayerUi()
        {
        // Syncs the player controls with the audio service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService == null ||
                    (!isPlayingCurrentPlaylist()))
                {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                    {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        {
                        setTrackTitle(audioService.getNowPlayingText());
                        }

                    int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                // Only changes made by the user seek, and only when the service plays this
                // playlist; the time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        if (fromUser && audioService != null)
                            {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }

    /**
     * Asks the manager to read Audio369705_playlist.json, passing the age limit with the request.
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
        {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.action.LOAD", null, this,
                Audio369705_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369705_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
        }

    /**
     * The intent carries only the file name, so the manager's current playlist is set to this
     * playlist before the save starts.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.action.SAVE", null, this,
                Audio369705_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369705_playlist.json");
        Audio369705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when it was asked for and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause)
        {
        showPause = (showPause && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    /**
     * SHUFFLE only switches to the active tint and keeps whatever drawable the button has; the
     * other modes reset the icon and use the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
        {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            {
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case SHUFFLE:
                    {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS uses the same icon as OFF, told apart only by the
     * active tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
        {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            {
            switch (repeatMode)
                {
                case OFF:
                    {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ONE_TRACK:
                    {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ALL_TRACKS:
                    {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }

    /**
     * A single Toast is reused, so each new message replaces the text of the previous one; an
     * empty message is ignored.
     */
    private void showToast(String message)
        {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
            {
            toast.setText(message);
            toast.show();
            }
        }
    }
