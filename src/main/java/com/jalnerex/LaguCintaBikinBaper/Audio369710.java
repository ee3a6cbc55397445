/*
 * Shows one audio playlist in a list and drives playback through a bound AudioService, sending it
 * play, pause, stop, next and previous intents and mirroring its state in the seek bar, title and
 * buttons. The displayed Playlist either comes straight from resource arrays or, for expandable
 * lists, is loaded, expanded and saved by Audio369710_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver handles. The playlist field and the audioService reference are the
 * shared state: onServiceConnected, the receivers, syncServicePlaylist and playTrack all read or
 * replace them. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so broadcasts are only handled between those two calls. Shuffle and repeat
 * modes persist in shared preferences, and the track context menu adds ringtone, notification and
 * alarm sounds behind a write-settings and storage-permission sequence, plus sharing, track info
 * and cache actions.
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
import android.os.Parcelable;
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
 * Acts as its own button click listener, adapter item click listener and context menu listener;
 * item clicks and control buttons both end in playTrack or in an intent sent to AudioService.
 */
public class Audio369710 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /*
    ** Constants
    */
    private static final int MENU_GROUP_01 = 0x01;
    /**
     * Context menu group ids: onCreateContextMenu puts the action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group. Groups 1 to 3 set
     * ringtone, notification and alarm sounds, 4 shares and 6 opens track info.
     */
    private static final int MENU_GROUP_02 = 0x02;
    private static final int MENU_GROUP_03 = 0x03;
    private static final int MENU_GROUP_04 = 0x04;
    private static final int MENU_GROUP_06 = 0x06;

    /*
    ** Members
    */
    int themeIndex = -1;
    private static boolean ready = true;

    /**
     * Local in-process broadcast manager; the three receivers below are registered on it in
     * onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart registers only when it is null and
     * onStop sets it back to null, so a stop and start pair does not register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; cancelling lets the CacheUpdateTask loop end early through
     * its isCancelled() checks.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Ringtone request kept across the rationale dialog, the system permission prompt and the
     * write-settings screen: 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; onRequestPermissionsResult and onActivityResult
     * read it because neither callback carries the track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityParentChecker parentChecker = new ActivityParentChecker();
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Title and type strings handed to the base activity's analytics hooks.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio369710_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item whose action view is expanded as a progress indicator during expansion;
     * null before the menu is built or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before refreshItem exists, so onCreateOptionsMenu can expand
     * the item once the menu is built; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean refreshAvailable;
    /**
     * True when the track arrays describe a playlist that Audio369710_PlaylistManager must expand;
     * selects the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Playlist shown by the adapter; after onServiceConnected or a manager broadcast it can be the
     * very object the service plays, so index and mode changes made here reach the service too.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; calls check it for
     * null because the connection may not have arrived yet.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private MetadataLoader playlistTask;
    private boolean cacheBound;
    /**
     * Track whose info is being fetched behind the progress dialog; saved in the bundle so a
     * recreated activity restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Requests that track 0 start once both playlist and service exist; onCreate sets it false,
     * and it is cleared when a track is started for it.
     */
    private boolean pendingAutoPlay;
    /**
     * Last non-white toolbar swatch, used as the background of the music controls.
     */
    private int swatchColor;
    /**
     * Text last written to the title view and saved in the bundle; several checks compare it with
     * the no_track string to decide whether the title must be refreshed or blanked.
     */
    private String statusText;

    /**
     * One reused Toast, so quick repeated mode toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * ARGB colour for enabled controls, replaced by applyToolbarColors; inactiveColor tints
     * shuffle and repeat while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 meaning none; consumed once by
     * onServiceConnected or refreshPlaylistAdapter and reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindingPending is
     * true from bindService until onStop unbinds, which keeps onStart from binding a second time
     * while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared on
     * the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceReference; the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before updateSeekBar so the controls reflect the service straight away.
            serviceBound = true;
            updateSeekBar();
            // A paused track of this playlist makes the current time blink, as the Paused state
            // broadcast also does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // Three cases: the service holds no tracks, so it receives this playlist without
                // starting; it holds an equivalent playlist, so this activity adopts the service's
                // instance and with it the current index and state; or it holds a different
                // playlist, which is left alone.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is repointed to the adopted instance so the rows show the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if(adapter != null) adapter.setPlaylist(existingPlaylist);
                }
                // autoPlayIndex wins over pendingAutoPlay, and both are reset so a later reconnect
                // does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons follow the stored modes, which fall back to playlist or service values only
            // when preferences cannot be obtained.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // After cacheService is taken from the binder, the cache file is switched to
        // audio_cache.dat and then this activity's own cache file is merged into it, in that
        // order.
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            /* bound to local AudioCacheService, cast IBinder and get service instance */
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio369710_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops the metadata task reference along with the cache binding.
            playlistTask = null;
        }
    };

    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the views and
     * onSaveInstanceState can keep them across recreation; showingTrackInfo is true while that
     * dialog is up.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved on recreation and reset to 0 for each newly loaded
     * track.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, inflated in onCreateDialog(2) and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Uri for which live-stream info is not fetched again: isNewTrackInfo is false when an item's
     * uri equals it, and onPrepareDialog then shows empty stream info. Being volatile, a write is
     * seen by reads on any thread.
     */
    volatile String lastBadHtml;
    /**
     * Running info task; cancelled in onDestroy or when the progress dialog is cancelled, and
     * cleared when its result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * Each tick flips the current time view between visible and invisible, e.g. visible,
     * invisible, visible; started when playback pauses and ended by stopTitleBlink, which leaves
     * the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() { public final void run() {
        if (currentTimeView != null) {
            if (blinkState) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);
            blinkState = !blinkState;
        }
    }});
    private boolean blinkState;

    /**
     * Gates for the context menu entries and, in shareMenuShown, for the toolbar share item; all
     * start true, and the ringtone entry additionally needs a telephony-capable device.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * {@inheritDoc}
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369710_activity_title);
        // The controls stub is inflated from music_controls; View.NO_ID lets the inflated root
        // keep the id from its own layout, and a null inflation result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not set yet; updatePlayPauseButtons uses the same lazy
        // lookup, so either may run first.
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) repeatButton.setOnClickListener(this);

        playlistView = findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change the list's own size, so it can skip
        // relayout of the view itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the theme index as unresolved; the resolved value supplies the app name for the
        // share fallback text.
        if(themeIndex == -1) themeIndex = AppStyle.getSourceId(this);

        // showingInfo becomes true if the info dialog was open or an info fetch was still running;
        // the expandable path then loads the playlist with an age limit of 0 instead of one day.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // The key spelled LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was interrupted; onPrepareDialog(3)
            // restarts it for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the restored title and records it again as statusText.
            if (statusText != null) setTrackTitle(statusText);
            // Menu flags are restored so an indicator requested before recreation appears once the
            // new menu exists.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;    // AutoPlayTrack is handled at "onServiceConnected"

        // When the manager is already loading or expanding, its broadcast delivers the playlist
        // later, so nothing is started here.
        if (!Audio369710_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager's saved JSON file; all others are built here
            // at once from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369710_track_types, R.array.Audio369710_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is one day; 0 is passed instead while track info is showing or being
                // fetched.
                long maxAgeMillisecs = (showingTrackInfo || showingInfo ? 0 : 86400000);
                loadPlaylistWithAge(maxAgeMillisecs);
            } else {
                // Builds from the file, title, description and type arrays with files under the
                // folder; id is the class name, as in expandPlaylist, so both builds carry the
                // same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio369710/playlist_836796_647284_369710";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio369710_track_files,
                        R.array.Audio369710_track_titles,
                        R.array.Audio369710_track_descriptions,
                        R.array.Audio369710_track_types
                );
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from preferences so the new list matches the shuffle and repeat
                // icons.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // Installs the adapter right away; auto-play is left to onServiceConnected because
                // pendingAutoPlay is false here.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the bundle
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio369710_track_types, R.array.Audio369710_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Shows the progress indicator, or defers it until the menu exists, while the manager
            // is expanding.
            if (Audio369710_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adRootView = findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats this later.
        AdLoader.loadAd(this, adRootView);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Records the display rotation; rotation stays -1 when no display is returned.
        if (display != null) rotation = display.getRotation();

        // Color.WHITE tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Colours the control bar. With WHITE the active colour comes from the toolbar theme's
     * foreground, and is left unchanged when the theme attribute is missing; any other colour is
     * used as given. The inactive colour is derived from the active one through the same theme, or
     * equals it without a theme. Play, pause, prev, next, title and both times get the active
     * colour; shuffle and repeat start inactive, and updateShuffleIcon and updateRepeatIcon
     * recolour them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == Color.WHITE) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0) activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, id));
        } else activeColor = color;

        inactiveColor = activeColor;
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0) inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);

        ImageView iv = findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);

        iv = findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    /**
     * A white swatch leaves the control bar background unchanged; the accent colour is applied in
     * every case, and a white accent again means the theme colour.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(accentColor);
    }

    /**
     * Binds to AudioService once per start and registers the three local receivers; onStop undoes
     * all of this.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending blocks a second bindService before onServiceConnected arrives.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }

        if (audioServiceReceiver == null) {
            // AudioService state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them while the service plays another playlist.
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
            // Result broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls; the idle no_track state shows until a service playing this
        // playlist is known.
        updateSeekBar();
    }

    /**
     * After a stop, an expandable list is brought up to date from the manager: an EXPANDED status
     * runs expansion again, a SAVED status loads the saved file with a one-day age limit, and
     * other statuses do nothing here.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio369710_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000;    // 1 day
                loadPlaylistWithAge(maxAgeMillisecs);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll position, player state and current index on every pause.
     */
    @Override protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adRootView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adRootView);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then stops
     * background work and detaches from the service and the broadcasts.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio369710_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Cleared so the next setTrackTitle and updateSeekBar look them up again; with seekBar
        // null the progress updater also stops at its next run.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and drops any deferred request.
        hideRefreshItem();
    }

    /**
     * Cancels a running info fetch and stops the blinker; pendingItem is cleared here, after
     * onSaveInstanceState has had the chance to store it.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) { infoTask.cancel(true); infoTask = null; }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read only while that
     * dialog is showing; otherwise TrackInfoScrollY is absent and restores as 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** EXPAND PLAYLIST */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio369710_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369710/playlist_836796_647284_369710";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio369710_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369710_track_files);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369710_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369710_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369710_track_types);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369710_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows the playlist, scrolls to the saved row and starts any requested auto-play. The adapter
     * is created once, with the activity as its first three arguments, and later only receives the
     * new playlist.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio369710));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePlaylistState; 0 when it was never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(visibleIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // paused track of this playlist stays paused. E.g. paused on this list with autoPlayIndex
        // 2: nothing plays and the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                // Without a pending request nothing more is done, and pendingAutoPlay keeps its
                // value.
                if (!pendingAutoPlay) return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override public final void onItemClick(int flatPosition) {
        if (flatPosition < 0) return;

        playTrack(flatPosition);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects flatPosition in the displayed list and, when the adapter has a track there and the
     * service is known, gives the service this playlist and sends its play action with the index.
     * The same intent binds the service when it is not bound; otherwise the seek bar is refreshed.
     * titleView is cleared so the next updateSeekBar rewrites the title.
     */
    private void playTrack(int flatPosition) {
        // The selection moves even when nothing can be played yet.
        if (playlist != null) playlist.setCurrentIndex(flatPosition);

        final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(flatPosition) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", flatPosition);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, 1);
            } else updateSeekBar();
        }
    }

    /************************************************************************
     * M E N U
     ***********************************************************************/

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Named preferences file holding the modes, separate from the per-activity file that
     * getPreferences uses for list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the displayed playlist, updates the icon, stores the
     * enum name synchronously with commit and shows toast when it is non-empty; menu callers pass
     * null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    /**
     * Sets the mode on the displayed playlist and shuffles it when switching to SHUFFLE. The
     * service's playlist gets the same mode and is shuffled only when there is no displayed
     * playlist or hasSameOrder finds a different order, which skips a second shuffle when the
     * service list already matches. SEQUENTIAL changes only the mode; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    /**
     * Reads the stored enum name, defaulting to OFF when none is stored; playlist and service are
     * consulted only when preferences cannot be obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Reads the stored enum name, defaulting to SEQUENTIAL; playlist and service are consulted
     * only when preferences cannot be obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    private void savePlaylistState() {
        if (layoutManager != null) {
            // First fully visible row; -1, reported when no row is fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Player state and current index are stored only when a playlist exists; the
                    // list position is stored either way.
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
     * {@inheritDoc}
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share item to the toolbar with a share icon when shareMenuShown, otherwise
        // removes it; keeps the refresh item only when refreshAvailable, and applies an indicator
        // request made before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes: off for SEQUENTIAL and on for
        // anything else, and the repeat entry for OFF, ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleOffItem;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleOffItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOffItem != null) shuffleOffItem.setChecked(true);
            }
        }

        MenuItem repeatOffItem;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                repeatOffItem = repeatMenu.findItem(id);
                if (repeatOffItem != null) repeatOffItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items and passes the rest to super; the shuffle cases leave
        // handled false, so super also receives those items.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.refresh: {
                // Saves the scroll position first, then starts expansion and shows the indicator.
                savePlaylistState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
            } break;
            // Repeat entries act only when a playlist exists; otherwise the item goes on to super.
            case R.id.repeat_mode_off: if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } break;
            case R.id.repeat_mode_all: if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } break;
            case R.id.repeat_mode_single: if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } break;
            case R.id.stop: {
                // Sends the service's stop action when the service is known; the item counts as
                // handled either way.
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
            } break;
            case R.id.share: {
                // Share text comes from the service's now-playing text plus the item's uri when
                // shareable; with no active track, from the displayed playlist's selected item;
                // and as a last resort a listening_to line with the app name. E.g. now playing
                // "Song" with a shareable item gives the listening_to text for "Song", a space,
                // then the uri.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) { // a track of this playlist is chosen
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildShareText(playlist.getCurrentItem());
                }
                // Empty text falls back to the app name looked up with themeIndex.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to,
                            AppStyle.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
            } break;
        }
        if(!handled) return super.onOptionsItemSelected(item);
        else return true;
    }

    /**
     * Returns true if the playlist of the current (playing/paused) track is
     * the same as the displayed playlist
     * @return true if we are playing/paused the track from this playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while either side is missing; otherwise isSameAs decides, so broadcasts and
        // transport controls only act when the service plays an equivalent playlist.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns the fixed prefix "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * {@inheritDoc}
     */
    @Override public final void onCreateContextMenu(ContextMenu contextMenu, int itemIndex)
    {
        // Each entry stores the track index as its item id and its action as its group id; an
        // index the playlist rejects produces no entries. A non-null track gives the header title
        // and the info entry, and the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) return;

        AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
            contextMenu.setHeaderTitle(track.title);
            contextMenu.add(MENU_GROUP_06, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(MENU_GROUP_01, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(MENU_GROUP_02, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(MENU_GROUP_03, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(MENU_GROUP_04, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group the action; id -1 and unknown groups
        // go to super, and every listed group returns true even when it did nothing.
        int itemIndex = menuItem.getItemId();
        if(itemIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch(groupId) {
                case MENU_GROUP_01:
                    if (ringtoneAllowed) {
                        // Below API 23 no write-settings grant is needed, so the storage
                        // permission step runs directly; from API 23 the write-settings screen is
                        // asked for first when the app may not yet write settings. The type codes
                        // 1, 2 and 3 select ringtone, notification and alarm in
                        // requestRingtonePermission.
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            requestRingtonePermission(1, itemIndex);
                        } else requestWriteSettings(1, itemIndex);
                    }
                    break;
                case MENU_GROUP_02:
                    if (notificationAllowed) {
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            requestRingtonePermission(2, itemIndex);
                        } else requestWriteSettings(2, itemIndex);
                    }
                    break;
                case MENU_GROUP_03:
                    if (alarmAllowed) {
                        if (Build.VERSION.SDK_INT < 23 || canWriteSettings()) {
                            requestRingtonePermission(3, itemIndex);
                        } else requestWriteSettings(3, itemIndex);
                    }
                    break;
                case MENU_GROUP_04:
                    if (shareAllowed) {
                        // Shares one specific track's text, or shows an error toast when the track
                        // or the playlist is missing.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                String listeningTo = buildShareText(track);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            AppStyle.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                case MENU_GROUP_06:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Stores the track and opens dialog 3, the progress dialog;
                            // onPrepareDialog(3) then starts the fetch that ends in the info
                            // dialog.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it afterwards: a PendingIntent
                // for AudioService's play action carries index, player type 0, playlist id,
                // manager action prefix, title and a second PendingIntent that loads the saved
                // JSON playlist. The two IdGenerator codes differ, so the two PendingIntents are
                // not treated as the same one.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;

                                Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369710_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio369710_PlaylistManager.createLoadIntent(this, "Audio369710_playlist.json");
                                PendingIntent playlistPendingIntent = PendingIntent.getService(
                                        this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the cache service is started with a download
                                    // intent carrying the same autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                                    } else {
                                        Intent svcIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                        svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                        svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(svcIntent);
                                    }

                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } break;
                // Downloads without playback, through the bound cache service or a started one.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri);
                                } else {
                                    Intent svcIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                    svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                    startService(svcIntent);
                                }
                            }
                        }
                    }
                } break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) cacheService.cancelDownload(item.uri);
                    }
                } break;
                // Groups 14 and 15 both just play the track.
                case 14:
                    playTrack(itemIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the track is the current item of the playlist the service
                // plays; any other track is ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // Stops only under the same condition as the pause group.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                // Resets a track's saved progress to 0: the service's current track of this
                // playlist is also seeked to 0, while any other track only gets its stored
                // progress changed, which needs the bound cache service. Rows are redrawn when
                // either happened.
                case 18: {
                    boolean itemStored = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            }
                            itemStored = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            itemStored = true;
                        }
                        if (itemStored) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                } break;
                // Deletes the cached copy through the bound cache service, or by starting it with
                // a delete intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent svcIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                } break;
                default: return super.onContextItemSelected(menuItem);
            }
            return true;
        } else return super.onContextItemSelected(menuItem);
    }

    /*****************************************************************
     * D I A L O G
     *****************************************************************/

    private void showPermissionDialog(String requestMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share listener, which tells them apart by buttonId; with the listeners used
        // here, OK continues and Cancel or dismissal clear the pending request.
        new android.app.AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers type and track, then sets the sound at once when storage write permission is
     * granted; otherwise requests it, after a rationale dialog when the system asks for one. The
     * request code is the type, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if accepted.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio369710.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch(type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so a later permission result cannot reuse this track.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Uses pendingTrackIndex because the result carries only the code; an empty grant array, as on
     * cancellation, sets nothing. The pending values are cleared afterwards for every code.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions count as writable.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= 23) retval = android.provider.Settings.System.canWrite(this);
        return retval;
    }
    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult handles; Cancel or dismissal forget the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int buttonId) {
            switch(buttonId) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                    startActivityForResult(settingsIntent, 50);
                } break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }};
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }};
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Variant for stream info alone, with no file tags.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamInfo meta) {
        loadTrackInfo(audioItem, meta, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void loadTrackInfo(final AudioItem audioItem, final StreamInfo meta, final TrackInfo tags) {
        // Task results arrive here; the fetch is marked finished at once, and the rest is posted
        // to the handler so the progress dialog is removed before the info dialog opens, both on
        // the handler's thread.
        infoTask = null;
        pendingItem = null;
        if (this.handler != null) this.handler.post(new Runnable() { @Override public void run() {
            removeDialog(3);
            // StreamInfo.empty() is compared by identity as the no-data value. With data, the
            // title is the item title, two line separators and the song title, e.g. "Radio" and
            // "Song" give "Radio", a blank line, "Song"; without a song title only the item title
            // is used.
            if (meta != null && meta != StreamInfo.empty()) {
                String ls = System.getProperty("line.separator");
                if (meta.getSongTitle().length() > 0)
                    trackInfoTitle = audioItem.title +
                            ls + ls + meta.getSongTitle();
                else
                    trackInfoTitle = audioItem.title;
                // A non-zero status is shown as online.
                String statusString = getString(meta.status != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline);
                // Status, current and unique listeners, peak, maximum and bitrate, one per line,
                // fill the section under shoutcast_heading.
                trackInfoShoutcast = statusString + ls +
                        getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + ls +
                        getString(R.string.metadata_peak_listeners, meta.peakListeners) + ls +
                        getString(R.string.metadata_max_listeners, meta.maxListeners) + ls +
                        getString(R.string.metadata_bitrate, meta.bitrate);
            } else {
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
            }
            // Missing tags become empty strings, which onPrepareDialog hides.
            trackInfoArtist = tags != null ? tags.artist : "";
            trackInfoAlbum = tags != null ? tags.album : "";
            trackInfoYear = tags != null ? tags.year : "";
            trackInfoDescription = audioItem.description;

            // New info opens scrolled to the top.
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
            isNewTrackInfo(audioItem.uri);
        }});
    }
    /**
     * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null every non-null
     * uri counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * {@inheritDoc}
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the info dialog around the inflated view kept in trackInfoView, and OK or
        // cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
        // aborts the running info task.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                        .create();
            } break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is running, e.g. after a failed asset
                        // open has already cleared it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
        // fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the info dialog was closed or its view has not been inflated.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView tv = trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or null title shows the track_has_no_title text.
                if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    tv.setText(getString(R.string.track_has_no_title));
                else tv.setText(trackInfoTitle);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View headLine = trackInfoView.findViewById(R.id.artist_line);
            tv = trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description each have a heading, a line and a
            // text view, hidden together when the value is null or empty.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (headLine != null) headLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (headLine != null) headLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            headLine = trackInfoView.findViewById(R.id.album_line);
            tv = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (headLine != null) headLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (headLine != null) headLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            headLine = trackInfoView.findViewById(R.id.year_line);
            tv = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (headLine != null) headLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (headLine != null) headLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            headLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (headLine != null) headLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (headLine != null) headLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            headLine = trackInfoView.findViewById(R.id.description_line);
            tv = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (headLine != null) headLine.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (headLine != null) headLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Scroll restoration is posted so it runs after the dialog lays out its text;
                    // it happens only in the description branch.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }});
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream info unless the uri equals lastBadHtml, in which case
            // empty info is shown at once. Other items read file tags: assets through an asset
            // file descriptor, everything else from the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask.ResultListener receiver = new RemoteTrackInfoTask.ResultListener() {
                            @Override public void onResult(StreamInfo meta) {
                                loadTrackInfo(item, meta);
                            }
                        };
                        infoTask = new RemoteTrackInfoTask(receiver);
                        infoTask.execute(item.uri);
                    } else {
                        loadTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoCallback receiver = new InfoCallback() {
                        @Override public void onTrackInfo(TrackInfo meta) {
                            loadTrackInfo(item, null, meta);
                        }
                    };
                    if (item.isAsset()) {
                        infoTask = new AssetMetadataTask(receiver);
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder, so folder "F" with uri "a.mp3"
                            // opens "F/a.mp3"; an empty or null folder uses the uri alone.
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            ((AssetMetadataTask)infoTask).execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On a failed open the fetch is abandoned and the progress dialog
                            // removed through a post, since this runs while the dialog is being
                            // prepared.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (Audio369710.this.handler != null) handler.post(new Runnable() { @Override public void run() {
                                removeDialog(3);
                            }});
                        }
                    } else {
                        infoTask = new RemoteInfoTask(receiver);
                        infoTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) this.handler.post(new Runnable() { @Override public void run() {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                removeDialog(3);
            }});
        }
    }

    /**
     * Code 50 returns from the write-settings screen: with the grant, the stored request continues
     * to the storage permission step; without it, the request is dropped. Every code is then
     * passed to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Detect whether the device is capable of making phone calls.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE means no telephony.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
     * TYPE_RINGTONE is refused on devices without telephony. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type, and SetRingtoneReceiver listens for
     * its RINGTONE_SET and ERROR broadcasts. Each refusal shows a toast, naming the sound type
     * where relevant.
     */
    private void setRingtone(int flatPosition, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(flatPosition) ?
                        playlist.getItem(flatPosition) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeString = getTypeLabel(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getTypeLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; every caller here passes one of those three.
     */
    private String getTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: label =
                getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: label =
                getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: label =
                getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    /**
     * Builds "title (album, artist, year)" from the parts present, e.g. title "T" with artist "A"
     * and year "Y" gives "T (A, Y)", or just "T" with no details; a shareable uri is appended
     * after a space. Without a title the uri alone is used. The result is always wrapped in the
     * listening_to string, even when it is empty or track is null.
     */
    private String buildShareText(AudioItem track) {
        String listeningTo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = title + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) listeningTo += ", " + artist;
                        if (hasYear) listeningTo += ", " + year;
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) listeningTo += ", " + year;
                    } else if (hasYear) listeningTo += year;
                    listeningTo += ")";
                } else listeningTo = title;

                if (track.hasShareableUri()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += track.uri;
                }
            } else {
                String location = track.uri;
                if (location != null && location.length() > 0)
                    listeningTo = track.uri;
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }
    /**
     * Play hands the displayed playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop send the service's actions. Prev and next go to the service when it
     * plays this playlist, else they only move the selection in the displayed list and redraw
     * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                }
            }
            else if(id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(svcIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else if(id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    } break;
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    } break;
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    } break;
                }
            }
        }
    }

    /************************************************************************
     * A N I M A T I O N
     ***********************************************************************/

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress indicator; before the menu
        // exists, refreshPending defers it to onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshPending = false;
        } else refreshPending = true;
    }
    private void hideRefreshItem() {
        // Collapses the indicator and also cancels a deferred request.
        if (refreshItem != null) refreshItem.collapseActionView();
        refreshPending = false;
    }

    /************************************************************************
     * A S Y N C   T A S K S
     ***********************************************************************/

    /**
     * Asynchronous task that updates the cache flags and states of the
     * playlist items and queues pending downloads.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist, services and list view the background loop reads; it is
         * dereferenced throughout, so it has to be set before execute.
         */
        Audio369710 activity;

        /**
         * {@inheritDoc}
         */
        @Override protected Object doInBackground(Object[] args) {
            // Set whenever an entry's flag or state changes, so onPostExecute redraws the rows
            // only when needed.
            boolean isUpdated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                // Read once per run; with caching disabled every cached flag is cleared and every
                // DOWNLOADED entry returns to NONE, since the file check is skipped.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, its current item is looked up only when it plays an
                    // equivalent playlist; otherwise AudioItem.empty() is used, and the
                    // isCurrentPlaylist checks below keep every row from being treated as playing.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistLength = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String canonicalName = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(canonicalName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(canonicalName);
                            // A cached entry keeps its flag only when caching is enabled and its
                            // file exists under the cache path; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                boolean reset = true;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cachePath = activity.cacheService.getPath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if (file.exists()) reset = false;
                                }
                                if (reset) {
                                    activity.cacheService.setFlag(canonicalName, false);
                                    isUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean set = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cachePath = activity.cacheService.getPath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if (file.exists()) set = true;
                                }
                                if (set) {
                                    activity.cacheService.setFlag(canonicalName, true);
                                }
                                else activity.cacheService.setState(canonicalName, CacheItem.CacheState.NONE);
                                isUpdated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading only with auto download enabled,
                            // and only for cacheable non-live items.
                            if (cacheDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any row other than the
                                // service's current item goes back to STOPPED.
                                if (!isCurrentPlaylist || !isPlayingItem)
                                {
                                    // reset state to stopped
                                    activity.cacheService.setState(canonicalName, CacheItem.CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state, also when it has no cache entry.
                        if (isCurrentPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(canonicalName, CacheItem.CacheState.STREAMING);
                                } else activity.cacheService.setState(canonicalName, CacheItem.CacheState.PLAYING);
                                isUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(canonicalName, CacheItem.CacheState.PAUSED);
                                isUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads start and no
                    // playback states change.
                    int playlistLength = activity.playlist.size();
                    for (int index = 0; index < playlistLength && !isCancelled(); ++index)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) continue;
                        String canonicalName = audioItem.uri;
                        if (activity.cacheService.hasEntry(canonicalName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(canonicalName);
                            if (cacheItem.cached)
                            {
                                boolean reset = true;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cachePath = activity.cacheService.getPath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if (file.exists())
                                        reset = false;
                                }
                                // An intact cached entry leaves isUpdated unchanged.
                                if (!reset) continue;
                                activity.cacheService.setFlag(canonicalName, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean set = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String cachePath = activity.cacheService.getPath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    if (file.exists()) set = true;
                                }
                                if (set) activity.cacheService.setFlag(canonicalName, true);
                                else activity.cacheService.setState(canonicalName, CacheItem.CacheState.NONE);
                            } else continue;
                            isUpdated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed result read back in onPostExecute.
            return new Boolean(isUpdated);
        }
        /**
         * {@inheritDoc}
         */
        @Override protected final void onPostExecute(Object args) {
            // Redraws the rows on the main thread only when the run changed something and was not
            // cancelled.
            Boolean result = (Boolean)args;
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        /**
         * {@inheritDoc}
         */
        @Override protected final void onCancelled() {
        }
    }

    /************************************************************************
     * B R O A D C A S T   R E C E I V E R S
     ***********************************************************************/

    /**
     * Handles events received from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles events received from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service plays a playlist other than this one.
         * STATE_CHANGED maps Paused to the play button and a blinking time, Playing to running
         * progress updates, Stopped to a zeroed bar and cleared title, and Preparing to the
         * now-playing text with zeroed progress; rows are then redrawn.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            String state;
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    } break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is cached by updateSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; real text is replaced by an empty title when the
                // service is stopped and the title is not no_track.
                if(nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                // An error message replaces the title text.
                if(message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Handles events received from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the selected track
     * when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist. When the service list
        // is not equal to it but isSameAs it, the selection carries over: the service list's own
        // index if it still points at the service's current item, else that item's position in
        // newPlaylist, by item and then by uri. E.g. a current item moved from index 3 to 5
        // selects 5; an index of -1 leaves the selection alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // When the service plays a different playlist nothing is handed over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else selectedIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the same state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles events received from Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
         * stored modes, sync it to the service and refresh adapter and icons; LOADED also saves
         * the list and refreshes the seek bar, and EXPANDED hides the indicator. NOT_LOADED starts
         * an expansion, and an ERROR with ERROR_EXPANDING hides the indicator.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist serverPlaylist;
                // samePlaylist is computed against the old list before playlist is replaced; it is
                // also true when the service has no playlist.
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                serverPlaylist = Audio369710_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves everything unchanged.
                if (serverPlaylist != null) {
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // Hands the new list to the service when it was playing the old equivalent one
                    // or nothing.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restores the blinking time for a paused track of this list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the arrays are expanded again.
                expandPlaylist();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist serverPlaylist;
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                serverPlaylist = Audio369710_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null) {
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // not currently used
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING: {

                        } break;
                        case ERROR_SAVING: {

                        } break;
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                        } break;
                    }
                }
            }
        }
    }

    /************************************************************************
     * T E X T   V I E W S   A N D   S E E K   B A R
     ***********************************************************************/

    void stopTitleBlink() {
        // Leaves the time visible because the blinker may stop in its hidden phase; nothing
        // happens before the time view has been looked up.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created during construction, so its posts run on the main thread; loadTrackInfo and
     * onPrepareDialog post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Runs every 1000 ms while the service plays, rescheduling itself through the seek bar; it
     * ends when the service stops playing, audioService is null or seekBar was cleared in onStop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { public final void run() {
        if (audioService == null) return;
        if (seekBar == null) return;
        int position = audioService.getPosition();
        if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
        } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
    }};
    /**
     * Syncs the control bar with the service. With a service on this playlist the bar is enabled
     * and, when a track is loaded, gets the duration as max, the position, both times, a refreshed
     * title when needed and the 1-second updater while playing; a seek listener and the play/pause
     * buttons follow. Otherwise every control is reset to the idle no_track state and rows are
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is rewritten when no title view is cached, nothing was shown yet or it
                // shows no_track.
                if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(this.audioService.getNowPlayingText());
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
                else setTotalTimeText("0:00");
                if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000);
            } else this.seekBar.setProgress(0);
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while the service still plays this list; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /************************************************************************
     * P L A Y L I S T   M A N A G E R   D E L E G A T E
     ***********************************************************************/

    private void loadPlaylistWithAge(long maxAgeMillisecs) {
        // Starts the manager's LOAD for the JSON file with the given age limit; the receiver
        // adopts the list on PLAYLIST_LOADED and expands the arrays on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.LOAD", null,
                this, Audio369710_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369710_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    private void savePlaylist() {
        // The list is stored with setCurrentPlaylist before the SAVE service is started.
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.SAVE", null,
                this, Audio369710_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369710_playlist.json");
        Audio369710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist; exactly one of play and pause ends up visible
        // when both buttons exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if(isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE tints the icon active; SEQUENTIAL and any other value reset the drawable and
        // tint it inactive.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted active,
        // OFF and any other value inactive.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            // Created once with empty text and reused for every later message.
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void setTotalTimeText(String timeString) {
        // Time views are looked up lazily and cached; both progress paths write through these two
        // setters.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }
    private void setTrackTitle(String title) {
        // Recorded even when no title view exists, because statusText is saved in the bundle and
        // compared against no_track elsewhere.
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Written in onCreate from the display rotation; -1 when no display was available.
     */
    private int rotation = -1;
}
