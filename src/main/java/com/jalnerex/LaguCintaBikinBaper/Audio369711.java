/*
 * Drives a music player screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat requests to AudioService,
 * which it binds in onStart and unbinds in onStop. Loading, expanding and saving the playlist run
 * in Audio369711_PlaylistManager, and the results come back as local broadcasts that
 * PlaylistManagerReceiver applies to the shared playlist field. AudioServiceReceiver keeps the
 * seek bar, time labels and title in step with playback state. Context menu entries set a track as
 * a system sound after a permission chain, share it, manage cached downloads, or open a track info
 * dialog filled by background metadata tasks.
 */
package com.jalnerex.LaguCintaBikinBaper;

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
 * Activity that owns one Playlist and mirrors it into the bound AudioService. It is the click
 * listener for the transport buttons, and it is also both the item-click listener and the
 * context-menu listener passed to PlaylistAdapter. The adapter therefore routes row taps to
 * onItemClick and long presses to onCreateContextMenu.
 */
public class Audio369711
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.ContextMenuListener {
private static boolean debugLogging = true;
/**
 * Static, so one checker serves every instance; isParentReachable passes it this activity and the
 * key "material".
 */
private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
/**
 * -1 means not yet resolved; onCreate fills it from AppStyle.getSourceId. The share paths pass it
 * to AppStyle.getAppName to get fallback text when a track yields no description.
 */
int appNameIndex = -1;
/**
 * Together with pendingRequestArg, remembers which set-as-sound request (1 ringtone, 2
 * notification, 3 alarm) and which playlist position the permission chain is working on, so the
 * result can be applied after the system returns in onRequestPermissionsResult or
 * onActivityResult. A value of -1 in either field means nothing is pending. Every exit from the
 * chain puts both back to -1.
 */
private int pendingRequestCode = -1;
private int pendingRequestArg = -1;
/**
 * The activity's own copy of the tracks. It is replaced whole when the playlist manager broadcasts
 * a loaded or expanded list, or by the service's instance when onServiceConnected finds the two
 * are the same list. It stays null until one of onCreate's branches or a broadcast supplies it, so
 * every reader checks it for null first.
 */
private Playlist playlist;
/**
 * Last text passed to setTrackTitle. It is saved in the instance state, and it is compared with
 * the no_track string to decide whether a new now-playing text may overwrite the current title.
 */
private String statusText;
/**
 * Refreshed from PodcastPreferences in each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
private MetadataLoader cacheLoader;
private AudioService audioService;
/**
 * True only between onServiceConnected and the unbind in onStop or a disconnect.
 */
private boolean serviceBound = false;
/**
 * Guards onStart and playTrack against a second bindService while a first bind is still pending;
 * onStop clears it together with serviceBound after unbinding.
 */
private boolean serviceBindRequested = false;
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
private LocalBroadcastManager broadcastManager;
private AudioCacheService cacheService;
private boolean cacheBound;
/**
 * Cancelled and dropped in onStop.
 */
private CacheSyncTask cacheTask;
/**
 * The five switches below gate the ringtone, notification, alarm and share entries of the context
 * menu and the share item of the options menu. Each starts true, and both menu builders and
 * onContextItemSelected check them before offering or acting on an entry.
 */
private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;
/**
 * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its fields and
 * onSaveInstanceState reads its scroll offset.
 */
private View trackInfoView;
/**
 * Scroll offset of the info dialog. It is restored from the bundle, applied by a post in
 * onPrepareDialog, and reset to 0 whenever fresh info is shown.
 */
int trackInfoScrollY;
String trackInfoArtist;
String trackInfoAlbum;
String trackInfoYear;
/**
 * Item whose info is being fetched. A non-null value at save time tells onCreate that a fetch was
 * interrupted by re-creation.
 */
AudioItem trackInfoItem;
/**
 * URI of the last live stream whose remote info lookup reported an error. isNewHtml compares
 * against it so that stream skips the lookup next time. It is saved in the instance state.
 */
volatile String lastBadHtml;
protected LinearLayoutManager layoutManager;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView titleView;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * One Toast reused by showToast; its text is swapped before each show.
 */
private Toast statusToast = null;
/**
 * Tint for the transport buttons, title and times. It starts at a fixed value that
 * applyToolbarColors overwrites.
 */
private int primaryColor = -536870913;
/**
 * Dimmer tint for the inactive shuffle and repeat indicators; applyToolbarColors derives it from
 * primaryColor.
 */
private int accentColor = -536870913;
/**
 * True when Playlist.isExpandable reports, from the track type and file arrays, that the list must
 * go through the playlist manager instead of being built in place. It decides whether onCreate
 * loads a saved list, whether onStop saves it and whether onRestart re-syncs.
 */
private boolean playlistExpandable;
/**
 * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
 */
private boolean retainingInstance;
/**
 * Created with the activity, so it posts to the main thread's looper. The metadata callbacks use
 * it to move back onto the UI thread before touching dialogs.
 */
private final Handler handler = new Handler();
/**
 * Set when a refresh animation is requested before the options menu has a refresh item;
 * onCreateOptionsMenu starts the animation once the item exists.
 */
private boolean progressWhenReady;
/**
 * True while the info dialog is meant to be visible; onPrepareDialog fills dialog 2 only when it
 * is set, and OK or cancel clears it.
 */
boolean showingTrackInfo;
String trackInfoTitle;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The running metadata task, kept so that cancelling the progress dialog or destroying the
 * activity can cancel it.
 */
TrackInfoTask pendingLoadTask;
private boolean blinkVisible = false;
private int toolbarColor;
/**
 * Track index from the launching intent's AutoPlayTrack extra, or -1 if there is none. It is
 * played once both the playlist and the service are available, in onServiceConnected or
 * refreshTrackList, and is then reset to -1. pendingAutoPlay instead requests track 0 and is
 * cleared at the same points.
 */
private int autoPlayTrack = -1;
private boolean pendingAutoPlay;
protected RecyclerView trackList;
/**
 * Whether the options menu keeps its refresh item; only expandable playlists set it.
 */
private boolean needRefreshAction;
/**
 * Menu item whose action view is expanded as a progress indicator while the playlist expands. It
 * is null before the menu exists and when the menu has no refresh entry.
 */
private MenuItem refreshItem;
private int lastRotation = -1;
/**
 * Binding callback for AudioService. On connect it takes the service from the binder, refreshes
 * the player UI, reconciles the two playlists and then runs any pending auto-play.
 */
private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder carries the service object itself, read through its serviceReference field;
        // the null checks on audioService below cover the case where that yields null.
        Audio369711.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        Audio369711.this.serviceBound = true;
        Audio369711.this.updatePlayerUi();
        Audio369711.logPlayerState();
        // A paused service that is playing this playlist is signalled by making the elapsed time
        // blink.
        if (Audio369711.this.audioService != null && Audio369711.this.isPlayingPlaylist() && Audio369711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio369711.this.blinkCurrentTime();
        }
        // Reconciling the two lists. If the service already holds a non-empty list that isSameAs
        // this one, the activity adopts the service's instance, so both share one cursor and one
        // shuffle order. If the service holds a different non-empty list, nothing changes. If it
        // holds none or an empty one, this activity's list is handed over.
        if (Audio369711.this.playlist != null && Audio369711.this.audioService != null) {
            Playlist servicePlaylist = Audio369711.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (Audio369711.this.playlist.isSameAs(servicePlaylist)) {
                    Audio369711.this.playlist = servicePlaylist;
                    Audio369711.this.audioService.startPosition = 0;
                    // logCacheState always returns false, so auto-play is switched off on the
                    // service here.
                    Audio369711.this.audioService.setAutoPlay(Audio369711.logCacheState());
                    Audio369711.logCacheState();
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio369711.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                Audio369711.this.audioService.setPlaylist(Audio369711.this.playlist);
                Audio369711.this.audioService.startPosition = 0;
                Audio369711.this.audioService.setAutoPlay(Audio369711.logCacheState());
            }
            Audio369711.logCacheState();
            // An explicit AutoPlayTrack index wins over the generic request for track 0. Both are
            // consumed, so a later reconnect does not restart playback.
            if (Audio369711.this.autoPlayTrack >= 0) {
                Audio369711.this.playTrack(Audio369711.this.autoPlayTrack);
                Audio369711.this.autoPlayTrack = -1;
                Audio369711.this.pendingAutoPlay = false;
            } else if (Audio369711.this.pendingAutoPlay) {
                Audio369711.this.playTrack(0);
                Audio369711.this.pendingAutoPlay = false;
            }
        }
        // Indicators follow the stored preferences, not the service, so they show the user's last
        // choice even before any list is set.
        Audio369711.this.refreshModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last value until onDestroy sets it to
        // null.
        Audio369711.this.serviceBound = false;
    }
};
/**
 * Binding callback for AudioCacheService. On connect it calls changeFile with the shared cache
 * file name and then loadAndMerge with this screen's own file, in that order.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        Audio369711.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        Audio369711.this.cacheBound = true;
        Audio369711.this.cacheService.changeFile("audio_cache.dat");
        Audio369711.this.cacheService.loadAndMerge("Audio369711_cache.dat");
        Audio369711.logCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // cacheLoader is dropped along with the binding so nothing keeps using it after the
        // service is gone.
        Audio369711.this.cacheBound = false;
        Audio369711.this.cacheLoader = null;
        Audio369711.logCacheState();
    }
};
// Toggles the visibility of the current time text on each tick
private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
        if (Audio369711.this.currentTimeView != null) {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag, so ticks alternate. Because blinkVisible starts false, the first
            // tick hides the label.
            if (Audio369711.this.blinkVisible) {
                Audio369711.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Audio369711.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Audio369711.this.blinkVisible = !Audio369711.this.blinkVisible;
        }
    }
});
/**
 * Polls the service position once per second while it plays. Each run copies the position into the
 * seek bar and the elapsed-time label, then re-posts itself through the seek bar only if the
 * service still reports playing. The loop therefore ends by itself on pause or stop.
 */
private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
        if (Audio369711.this.audioService != null) {
            if (Audio369711.this.seekBar != null) {
                int n = Audio369711.this.audioService.getPosition();
                // -1 means the service has no position. The bar is handed -1 as is, while the
                // label falls back to 0:00.
                if (n != -1) {
                    Audio369711.this.seekBar.setProgress(n);
                    Audio369711.this.setCurrentTime(Audio369711.formatTime(n));
                } else {
                    Audio369711.this.seekBar.setProgress(n);
                    Audio369711.this.setCurrentTime("0:00");
                }
                if (Audio369711.this.audioService.isPlaying()) {
                    Audio369711.this.seekBar.postDelayed(Audio369711.this.progressUpdater, 1000L);
                }
                // The return skips the logging call below, which is reached only when the seek bar
                // has been dropped, for example after onStop sets it to null.
                return;
            }
            Audio369711.logPlayerState();
        }
    }
};

@Override
protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
}

/**
 * Class names are read from a string-array resource rather than built into the code.
 */
@Override
public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio369711_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Audio";
}

@Override
protected void setContentView() {
    this.setContentView(R.layout.audio_main);
}

/**
 * The first argument is a colour for the controls bar; -1 leaves its background unchanged. The
 * second is passed on as the new tint, and -1 there makes applyToolbarColors take the tint from
 * the toolbar theme.
 */
@Override
protected void onToolbarSwatchReady(int color, int n2) {
    if (color != -1) {
        this.toolbarColor = color;
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
        if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.toolbarColor);
        }
    }
    this.applyToolbarColors(n2);
}

/**
 * Lowercases the literal and appends the suffix, giving "audio_event".
 */
private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

/**
 * The body is empty and super is not called, so the superclass's handling of the leave hint does
 * not run for this screen.
 */
@Override
protected void onUserLeaveHint() {
}

/**
 * Builds the controls bar, wires the buttons and restores saved dialog and menu state. It then
 * obtains a playlist in one of three ways. Expandable lists ask the playlist manager to load a
 * saved copy. Fixed lists are built in place from resource arrays. When the manager is already
 * busy, the instance just waits for its broadcast.
 */
@Override
public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio369711_activity_title);
    // The controls area is a ViewStub that inflation replaces with the music_controls layout. -1
    // is View.NO_ID, so the stub does not reassign an id, and the inflated root keeps the id from
    // its own layout. onToolbarSwatchReady relies on finding that id.
    ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(-1);
        if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
        }
    }
    // Buttons are looked up only if not already cached, and a listener is set only when its view
    // exists. A layout without some control simply leaves it unwired.
    if (this.playButton == null) {
        this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
        this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
        this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if (prevButton != null) {
        prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if (nextButton != null) {
        nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
        repeatButton.setOnClickListener(this);
    }
    this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
    // Row changes never resize the RecyclerView itself, which lets it skip a layout pass on
    // adapter updates.
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.appNameIndex == -1) {
        this.appNameIndex = AppStyle.getSourceId(this);
    }
    // Records whether a track info fetch was in progress when the old instance was saved. Together
    // with showingTrackInfo, it forces a max age of 0 further down.
    boolean bl = false;
    if (bundle != null) {
        this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
        this.lastBadHtml = bundle.getString("LastBad7Html");
        this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
        bl = this.trackInfoItem != null;
        this.trackInfoTitle = bundle.getString("TrackInfoTitle");
        this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        this.trackInfoArtist = bundle.getString("TrackInfoArtist");
        this.trackInfoYear = bundle.getString("TrackInfoYear");
        this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        this.trackInfoDescription = bundle.getString("TrackInfoDescription");
        this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
        this.statusText = bundle.getString("StatusText");
        if (this.statusText != null) {
            // Restoring through setTrackTitle both shows the title and stores it again in
            // statusText.
            this.setTrackTitle(this.statusText);
        }
        this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
        this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
        this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = this.getIntent();
    if (intent != null) {
        // -1 when the extra is missing, which disables the explicit auto-play path.
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // The manager reports loading or expanding while a request from an earlier instance is still
    // running. Starting a second request would race it, so in that case this instance only waits
    // for the broadcast.
    if (!Audio369711_PlaylistManager.isLoadingOrExpanding(this)) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369711_track_types, R.array.Audio369711_track_files);
        if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // Max age for the saved playlist. It is 0 when the info dialog was open or a fetch was
            // in flight, and 86,400,000 ms (one day) otherwise. The single | on two booleans gives
            // the same result as || here and binds tighter than the ?: operator.
            long l = this.showingTrackInfo | bl ? 0L : 86400000L;
            this.loadPlaylist(l);
        } else {
            // Fixed lists are built in place from the four resource arrays, with the stored
            // shuffle and repeat modes and this class's name as id. They are then shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio369711/playlist_836796_647284_369711";
            Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio369711_track_files, R.array.Audio369711_track_titles, R.array.Audio369711_track_descriptions, R.array.Audio369711_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracks.shuffleMode = this.getPlaylistMode();
            tracks.repeatMode = this.getRepeatMode();
            tracks.id = this.getClass().getName();
            this.playlist = tracks.build();
            this.refreshTrackList();
        }
    } else {
        // On a fresh start (no bundle) the expandable flag and the refresh-item need are
        // recomputed. On re-creation the restored values stand.
        if (bundle == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369711_track_types, R.array.Audio369711_track_files);
            this.needRefreshAction = this.playlistExpandable;
        }
        // If expansion is already running, the refresh indicator starts now, or is parked in
        // progressWhenReady until the menu exists.
        if (Audio369711_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
        }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
    // screen.
    this.setVolumeControlStream(3);
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
        this.lastRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors derive the tint from the toolbar theme.
    this.applyToolbarColors(-1);
}

/**
 * Computes primaryColor: the given colour, or the toolbar theme's foreground when color is -1. It
 * then computes accentColor: the theme's inactive variant of primary, or primary itself when the
 * theme attribute is missing. If color is -1 and the theme resolves to 0, primaryColor keeps its
 * previous value. Each control that exists is then tinted.
 */
private void applyToolbarColors(int color) {
    if (color == -1) {
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
        }
    } else {
        this.primaryColor = color;
    }
    this.accentColor = this.primaryColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
        this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    }
    // SRC_IN keeps each icon's shape and replaces its colours with the tint. Transport buttons,
    // title and times use primaryColor; the shuffle and repeat indicators use accentColor.
    ImageView playView = (ImageView)this.findViewById(R.id.play);
    if (playView != null) {
        playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
    if (pauseView != null) {
        pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
    if (trackTitleView != null) {
        trackTitleView.setTextColor(this.primaryColor);
    }
    TextView currentView = (TextView)this.findViewById(R.id.time_current);
    if (currentView != null) {
        currentView.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView)this.findViewById(R.id.prev);
    if (prevView != null) {
        prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)this.findViewById(R.id.next);
    if (nextView != null) {
        nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
        shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
        repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)this.findViewById(R.id.time_total);
    if (totalView != null) {
        totalView.setTextColor(this.primaryColor);
    }
}

/**
 * Binds the player service once, registers the three local receivers only if they are absent, then
 * refreshes the UI. onStop undoes each of these, so the two methods must stay paired.
 */
@Override
protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceBindRequested) {
        this.serviceBindRequested = true;
        // The bind intent carries the START action and player type 0. Flag 1 is
        // Context.BIND_AUTO_CREATE, so binding creates the service if it is not yet running.
        Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
        this.bindService(intent, this.playerConnection, 1);
    }
    // Receivers are created lazily and set to null in onStop, so a repeated onStart without an
    // onStop in between does not register duplicates.
    if (this.audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
        // Only the five service actions above reach AudioServiceReceiver, and only through
        // LocalBroadcastManager, that is, from inside this app's process.
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.audioServiceReceiver = new AudioServiceReceiver();
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
    }
    if (this.ringtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.ringtoneReceiver = new SetRingtoneReceiver();
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
        }
    }
    if (this.playlistReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        this.playlistReceiver = new PlaylistManagerReceiver();
        if (this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
    }
    // Runs even before the bind completes; with no service yet the UI shows the idle state until
    // onServiceConnected refreshes it.
    this.updatePlayerUi();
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
    super.onPause();
    // Saves the scroll position and current track on every pause, so onCreate's list restore finds
    // a recent value even if the process is later killed.
    this.savePlaylistIndex();
    this.retainingInstance = false;
}

@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
}

/**
 * For expandable lists, coming back to the screen re-syncs with the manager. An EXPANDED status
 * starts a fresh expansion, and a SAVED status reloads the saved file with a one-day max age. Any
 * other status leaves the playlist as it is. AdLoader.reset runs first, but only in this branch.
 */
@Override
protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable) {
        AdLoader.reset();
        PlaylistStatus status = Audio369711_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
        }
    }
}

@Override
protected void onStop() {
    super.onStop();
    // The save is skipped while the manager is still saving or expanding, so a new save request is
    // not stacked on a running one.
    if (this.playlistExpandable && !Audio369711_PlaylistManager.isSavingOrExpanding(this)) {
        this.savePlaylist();
    }
    if (this.cacheTask != null) {
        this.cacheTask.cancel(true);
        this.cacheTask = null;
    }
    // Unbinds only when bound, and resets both flags so the next onStart binds again.
    if (this.serviceBound) {
        this.unbindService(this.playerConnection);
        this.serviceBound = false;
        this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null) {
        this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
        this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
        this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
        this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
        this.broadcastManager.unregisterReceiver(this.playlistReceiver);
        this.playlistReceiver = null;
    }
    // The cached views are dropped so later calls look them up again. Stopping the refresh
    // animation also clears progressWhenReady.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
}

/**
 * Cancels any metadata task and stops the blink timer before the superclass tears the activity
 * down. audioService is set to null so that later callbacks which check it leave the service
 * alone.
 */
@Override
protected void onDestroy() {
    if (this.pendingLoadTask != null) {
        this.pendingLoadTask.cancel(true);
        this.pendingLoadTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.blinkTask != null) this.blinkTask.stop();
    super.onDestroy();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Writes everything needed to rebuild the info dialog and the menu state. The scroll offset is
 * written only while the dialog shows and its scroll view exists; otherwise the key is absent and
 * onCreate's default of 0 applies.
 */
@Override
public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
        bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo) {
        if (this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
}

@Override
protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
}

/**
 * Asks the playlist manager to expand the track arrays into a full playlist. It first publishes,
 * through setLoadedPlaylist, a playlist built with folder, modes and id but no tracks added. It
 * then starts the manager with the resource ids of the four arrays, the save file name and
 * SAVE_AFTER_EXPANDING, and turns on the refresh indicator. The result arrives in
 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
 */
private void expandPlaylist() {
    Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio369711_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.folder = "Audio369711/playlist_836796_647284_369711";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = this.getPlaylistMode();
    playlistExpander.repeatMode = this.getRepeatMode();
    playlistExpander.id = this.getClass().getName();
    Audio369711_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369711_track_files);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369711_track_titles);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369711_track_descriptions);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369711_track_types);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369711_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
}

/**
 * Creates the adapter on first use, or hands the existing one the current playlist. It then
 * scrolls to the saved list position and performs any pending auto-play. Nothing happens when the
 * RecyclerView is missing.
 */
private void refreshTrackList() {
    if (this.trackList == null) {
        return;
    }
    if (this.trackList.getAdapter() == null) {
        // The activity is passed three times: as context, as row-click listener and as
        // context-menu listener.
        this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio369711));
    } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(this.playlist);
        }
    }
    // listIndex is written by savePlaylistIndex; 0 when absent scrolls to the top.
    SharedPreferences preferences = this.getPreferences(0);
    if (preferences != null) {
        int n = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(n);
        }
    }
    if (this.playlist != null && this.audioService != null) {
        if (this.autoPlayTrack >= 0) {
            boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Auto-play starts only if the service is stopped, or is paused on a different list;
            // && binds tighter than ||. For example, a service paused on this same list gives
            // false || (true && false), so the paused session is not restarted.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // Without a pending request nothing more happens, and pendingAutoPlay stays false.
            if (!this.pendingAutoPlay) {
                return;
            }
            boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                this.playTrack(0);
            }
        }
        this.pendingAutoPlay = false;
    }
}

/**
 * Negative positions, such as the RecyclerView's no-position value, are ignored.
 */
@Override
public final void onItemClick(int position) {
    if (position < 0) {
        return;
    }
    this.playTrack(position);
    Audio369711.getEventName();
    this.getActivityTitleForAnalytics();
}

/**
 * Moves the playlist cursor to index. If the adapter has an item there and the service is known,
 * it gives the service the list and starts it with the play action and TRACK_INDEX. If the service
 * is known but not bound, the same intent is used to bind again, and the UI refresh is left to
 * onServiceConnected.
 */
private void playTrack(int index) {
    if (this.playlist != null) {
        this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Setting titleView to null makes the next updatePlayerUi take the title from the service
        // instead of keeping the old one.
        this.titleView = null;
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playerConnection, 1);
            return;
        }
        this.updatePlayerUi();
    }
}

/**
 * Holds REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences(0), which holds this
 * activity's list position and current track.
 */
private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", 0);
}

/**
 * Applies the mode to the service and to the local list, updates the indicator, saves the enum
 * name, and shows the message if it is not empty. Menu paths pass null to stay silent; the
 * indicator button passes a message.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
        this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
        this.playlist.repeatMode = repeatMode;
    }
    this.updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = this.getPlayerPreferences();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            // commit writes synchronously, so getRepeatMode called right after reads the new
            // value.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0) {
        this.showToast(message);
    }
}

/**
 * Sets the shuffle mode on the local list, reshuffling it when shuffle is turned on. It then does
 * the same on the service's list, which is reshuffled only when hasSameOrder does not report a
 * match with the local list. Finally it updates the indicator, saves the mode and shows the
 * message.
 */
private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
        this.playlist.shuffleMode = shuffleMode;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
        }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
        servicePlaylist = this.audioService.getPlaylist();
    } else {
        servicePlaylist = null;
    }
    if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = shuffleMode;
        // With no local list the condition is true, so the service's list is always reshuffled in
        // that case.
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
        }
    }
    this.updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = this.getPlayerPreferences();
    if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
    }
    if (message != null && message.length() > 0) {
        this.showToast(message);
    }
}

/**
 * Converts the stored name with valueOf, using OFF's name when the key is absent. With readable
 * preferences the fallbacks below are therefore reached only if getPlayerPreferences returns null.
 * A stored string that is not one of the enum's constants makes valueOf throw
 * IllegalArgumentException.
 */
private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = this.getPlayerPreferences();
    if (sharedPreferences != null) {
        repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode != null) return repeatMode;
    if (this.playlist != null) return this.playlist.repeatMode;
    if (this.audioService != null) return this.audioService.getRepeatMode();
    return Playlist.RepeatMode.OFF;
}

/**
 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
 */
private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = this.getPlayerPreferences();
    if (sharedPreferences != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode != null) return shuffleMode;
    if (this.playlist != null) return this.playlist.shuffleMode;
    if (this.audioService != null) return this.audioService.getShuffleMode();
    return Playlist.ShuffleMode.SEQUENTIAL;
}

/**
 * Stores the first fully visible row as listIndex. When the layout manager returns -1 because no
 * row is fully visible, 0 is stored instead. When a playlist exists, its player state name and
 * current index are written too.
 */
private void savePlaylistIndex() {
    if (this.layoutManager != null) {
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1) {
            n = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", n);
                if (this.playlist != null) {
                    // These two keys are only written here; the activity's own preferences keep
                    // them apart from the mode file.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is either forced into the toolbar with its icon or removed.
    if (this.shareMenuEnabled) {
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    } else {
        menu.removeItem(R.id.share);
    }
    // The refresh item survives only for expandable lists. If a refresh was requested before the
    // menu existed, its animation starts now.
    if (this.needRefreshAction) {
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.progressWhenReady) {
            this.startRefreshAnimation();
        }
    } else {
        this.refreshItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
}

/**
 * Runs each time the menu opens, checking the submenu entries that match the stored modes.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
        SubMenu subMenu = shuffleItem.getSubMenu();
        if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
        SubMenu subMenu = repeatItem.getSubMenu();
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem checkedItem = subMenu.findItem(id);
            if (checkedItem != null) {
                checkedItem.setChecked(true);
            }
        }
    }
    return super.onPrepareOptionsMenu(menu);
}

/**
 * Returns true for the items it fully handles and passes the rest to the superclass. Repeat
 * entries count as handled only when a playlist exists. The shuffle entries change the mode but
 * report unhandled, so the superclass also sees them.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
        // Always shows the no_current_track message, whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Saves the scroll position before expanding, so refreshTrackList can return to it once
        // the expanded list arrives.
        case R.id.refresh:
            this.savePlaylistIndex();
            this.expandPlaylist();
            Audio369711.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Builds the share text from the service when it has a track. It uses the listening_to
        // text with the now-playing title, followed by the item's URI when it is shareable, joined
        // by a space. Without a service track, it describes the playlist's current item. If both
        // yield nothing, the app name fills the listening_to template.
        case R.id.share: {
            String shareText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is treated like an empty
                // title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = this.describeTrack(this.playlist.getCurrentItem());
            }
            String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppStyle.getAppName(this, this.appNameIndex)) : shareText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
    }
    // || short-circuits, so the superclass runs only for unhandled items.
    return handled || super.onOptionsItemSelected(item);
}

/**
 * True only when both the service and the playlist exist and the playlist isSameAs the service's.
 * Most UI updates and the service receiver use it to ignore playback of some other list.
 */
private boolean isPlayingPlaylist() {
    if (this.audioService == null) return false;
    if (this.playlist == null) return false;
    if (!this.playlist.isSameAs(this.audioService.getPlaylist())) return false;
    return true;
}

/**
 * Builds the long-press menu for position n. Every entry's item id is n, and its group id encodes
 * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
 * decodes. An invalid position produces an empty menu.
 */
@Override
public final void onCreateContextMenu(ContextMenu contextMenu, int n) {
    if (this.playlist != null) {
        if (!this.playlist.isValidIndex(n)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(n);
        // A null item gets the generic header and no info entry, while the sound and share entries
        // are still offered.
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtones need telephony, so devices without a phone radio never see that entry.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }
}

/**
 * Decodes the group id as the action and the item id as the playlist position. Groups 1 to 3 start
 * the permission chain, 4 shares, 11 to 19 handle cache and playback actions, and 6 opens the info
 * dialog. Unknown groups go to the superclass, and every other path returns true.
 */
@Override
public boolean onContextItemSelected(MenuItem menuItem) {
    int n = menuItem.getItemId();
    // An id of -1 carries no position, so the superclass handles the item.
    if (n == -1) {
        return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    if (groupId != 6) {
        Intent shareIntent = null;
        boolean changed = false;
        switch (groupId) {
            case 1:
                // Writable system settings lead straight to the storage check. Otherwise
                // write-settings access is asked for first, and onActivityResult resumes the
                // chain.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, n);
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, n);
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, n);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, n);
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String text = description.length() == 0 ? this.getString(R.string.listening_to, AppStyle.getAppName(this, this.appNameIndex)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Download-then-play for cacheable, non-live items. It builds a PLAY intent
                    // carrying the track index, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the saved playlist. The download is then queued
                    // with that intent wrapped in another PendingIntent, through the bound cache
                    // service or, when unbound, a DOWNLOAD intent with AUTOPLAY.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. Intents that
                                // differ only in extras would otherwise resolve to the same
                                // PendingIntent and share one set of extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", n);
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369711_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio369711_PlaylistManager.createLoadIntent(this, "Audio369711_playlist.json");
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(audioItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    Audio369711.getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download with no play afterwards, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start the track with playTrack.
                    case 14:
                        this.playTrack(n);
                        Audio369711.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 15:
                        this.playTrack(n);
                        Audio369711.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    // Pause acts only when the row is the service's current track of this same
                    // list; otherwise the entry does nothing.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    // Rewinds a track's saved progress to 0. For the current track the player also
                    // seeks to 0. For any other track only the cache service's stored progress is
                    // reset, and only when that service is bound. The list redraws only if
                    // something was reset.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(n), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(n), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy, through the bound service or a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(n);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCached(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                break;
        }
    } else if (this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(n);
        if (audioItem != null) {
            audioItem.type.isLiveStream();
            this.trackInfoItem = audioItem;
            this.showDialog(3);
        }
    }
    return true;
}

/**
 * Second step of the set-as-sound chain; it records the request first. Without
 * WRITE_EXTERNAL_STORAGE, it either shows a rationale whose OK asks the system, or asks directly
 * with n as the request code, leaving the pending pair for onRequestPermissionsResult. If already
 * granted, it applies the sound at once and clears the pair.
 */
private void requestStoragePermission(int n, int position) {
    this.pendingRequestCode = n;
    this.pendingRequestArg = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
        // True when the user denied the permission before without choosing not to be asked again,
        // so an explanation is shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int n) {
                    // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only the positive button
                    // keeps the pending pair alive for onRequestPermissionsResult.
                    switch (n) {
                        case -2: {
                            Audio369711.this.pendingRequestCode = -1;
                            Audio369711.this.pendingRequestArg = -1;
                            return;
                        }
                        case -1: {
                            ActivityCompat.requestPermissions(Audio369711.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio369711.this.pendingRequestCode);
                            return;
                        }
                        default: {
                            Audio369711.this.pendingRequestCode = -1;
                            Audio369711.this.pendingRequestArg = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio369711.this.pendingRequestCode = -1;
                    Audio369711.this.pendingRequestArg = -1;
                }
            });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
        return;
    }
    // Requests 1, 2 and 3 map to the platform sound types 1, 2 and 4 (ringtone, notification,
    // alarm).
    switch (n) {
        case 1: {
            this.setAsSound(position, 1);
            break;
        }
        case 2: {
            this.setAsSound(position, 2);
            break;
        }
        case 3: {
            this.setAsSound(position, 4);
            break;
        }
        default: {
            break;
        }
    }
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
}

/**
 * One listener serves both buttons and tells them apart by the button argument.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
}

/**
 * Request codes 1 to 3 are the ones the storage step uses. When granted, the stored position is
 * applied with the matching sound type; when denied, nothing happens. Other codes go to the
 * superclass.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestArg, 1);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestArg, 2);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsSound(this.pendingRequestArg, 4);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
    // Cleared in every case, so a later request starts from a clean state.
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
}

/**
 * First step when the app may not change system settings. It explains why, and on OK opens the
 * system write-settings screen with request code 50, which onActivityResult picks up.
 */
private void requestWriteSettingsPermission(int n, int n2) {
    this.pendingRequestCode = n;
    this.pendingRequestArg = n2;
    this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

        @Override
        public final void onClick(DialogInterface dialogInterface, int n) {
            switch (n) {
                case -2: {
                    Audio369711.this.pendingRequestCode = -1;
                    Audio369711.this.pendingRequestArg = -1;
                    return;
                }
                case -1: {
                    // The package: URI opens the settings page for this app rather than the
                    // generic list.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                    Audio369711.this.startActivityForResult(intent, 50);
                    return;
                }
                default: {
                    Audio369711.this.pendingRequestCode = -1;
                    Audio369711.this.pendingRequestArg = -1;
                    return;
                }
            }
        }
    }, new DialogInterface.OnCancelListener(){

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            Audio369711.this.pendingRequestCode = -1;
            Audio369711.this.pendingRequestArg = -1;
        }
    });
}

/**
 * Before API 23 write-settings access needs no runtime grant, so it counts as granted.
 */
private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
}

/**
 * Completes a live-stream lookup. It clears the task and the item, then on the main thread closes
 * the progress dialog, fills the info fields from the stream info and opens the info dialog
 * scrolled to the top.
 */
void fetchTrackInfo(final AudioItem item, final StreamInfo info) {
    this.pendingLoadTask = null;
    this.trackInfoItem = null;
    // The posted Runnable matters because the lookup's callback may not run on the UI thread, and
    // dialogs must be touched there.
    if (this.handler != null) {
        this.handler.post(new Runnable(){

            @Override
            public final void run() {
                Audio369711.this.removeDialog(3);
                Audio369711.this.setTrackInfo(item, info);
                Audio369711.this.trackInfoScrollY = 0;
                Audio369711.this.showingTrackInfo = true;
                Audio369711.this.showDialog(2);
                Audio369711.this.isNewHtml(item.uri);
            }
        });
    }
}

/**
 * True for a non-null URI that differs from the last one that failed. While lastBadHtml is null,
 * every non-null URI counts as new.
 */
private boolean isNewHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
}

/**
 * Managed dialogs. Id 2 is the info dialog, whose OK and cancel both clear showingTrackInfo. Id 3
 * is an indeterminate progress dialog. Other ids go to the superclass.
 */
@Override
protected Dialog onCreateDialog(int n) {
    Dialog dialog;
    switch (n) {
        case 2: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int n) {
                    Audio369711.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio369711.this.showingTrackInfo = false;
                }
            }).create();
            break;
        }
        case 3: {
            // Cancelling the progress dialog cancels the running lookup too, and removes the
            // dialog so the next request builds a fresh one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (Audio369711.this.pendingLoadTask != null) {
                        Audio369711.this.pendingLoadTask.cancel(true);
                        Audio369711.this.pendingLoadTask = null;
                        Audio369711.this.trackInfoItem = null;
                        Audio369711.this.removeDialog(3);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(n);
            break;
        }
    }
    return dialog;
}

/**
 * Runs before each showing. For id 2 it fills the dialog's sections from the saved strings. For id
 * 3 it starts the lookup that will later close it: a remote stream query for live streams, an
 * asset metadata task for bundled files, or a remote metadata task otherwise.
 */
@Override
protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2) {
        // Without showingTrackInfo, or with no inflated view, the dialog keeps whatever it showed
        // before.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text only when the text is not empty,
            // and hides all three otherwise. Album, year, stream data and description follow the
            // same pattern.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posting defers the scroll until the new text has been laid out. Only this
                    // branch restores the offset, so without a description the dialog opens
                    // wherever the scroll view happens to be.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio369711.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    } else if (dialogId == 3) {
        // A null item closes the progress dialog at the end without showing info.
        final AudioItem item = this.trackInfoItem;
        if (item != null) {
            if (item.type.isLiveStream()) {
                // A stream whose last lookup failed skips the network and shows the dialog with
                // StreamInfo.empty(), which setTrackInfo treats as having no stream data.
                if (this.isNewHtml(item.uri)) {
                    this.trackInfoItem = item;
                    // Success forwards the stream info to fetchTrackInfo.
                    RemoteTrackInfoTask.ResultListener streamListener = new RemoteTrackInfoTask.ResultListener(){

                        @Override
                        public final void onResult(StreamInfo streamInfo) {
                            Audio369711.this.fetchTrackInfo(item, streamInfo);
                        }

                        @Override
                        public final void onError(String url, int code) {
                            // An error records the URI, so the next attempt for this stream takes
                            // the offline path above.
                            Audio369711.this.lastBadHtml = item.uri;
                        }
                    };
                    RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(streamListener);
                    this.pendingLoadTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                    return;
                }
                this.fetchTrackInfo(item, StreamInfo.empty());
                return;
            }
            this.trackInfoItem = item;
            // On success it copies the tag fields, falling back to the item's title when the tags
            // have none. The description always comes from the item, and the stream section is
            // cleared.
            InfoCallback infoListener = new InfoCallback(){

                @Override
                public final void onTrackInfo(final TrackInfo trackInfo) {
                    // A null result is treated like a failed load.
                    if (trackInfo == null) { onInfoLoadFailed(null); return; }
                    Audio369711.this.pendingLoadTask = null;
                    Audio369711.this.trackInfoItem = null;
                    if (Audio369711.this.handler != null) {
                        Audio369711.this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio369711.this.removeDialog(3);
                                if (trackInfo != null) {
                                    if (trackInfo.hasTitle()) {
                                        Audio369711.this.trackInfoTitle = trackInfo.title;
                                    } else {
                                        Audio369711.this.trackInfoTitle = item.title;
                                    }
                                    Audio369711.this.trackInfoArtist = trackInfo.artist;
                                    Audio369711.this.trackInfoAlbum = trackInfo.album;
                                    Audio369711.this.trackInfoYear = trackInfo.year;
                                    Audio369711.this.trackInfoShoutcast = "";
                                    Audio369711.this.trackInfoDescription = item.description;
                                    Audio369711.this.trackInfoScrollY = 0;
                                    Audio369711.this.showingTrackInfo = true;
                                    Audio369711.this.showDialog(2);
                                }
                            }
                        });
                    }
                }

                // On failure, the dialog shows the item's own title and description with the other
                // fields cleared.
                public final void onInfoLoadFailed(TrackInfo trackInfo) {
                    Audio369711.this.pendingLoadTask = null;
                    Audio369711.this.trackInfoItem = null;
                    if (Audio369711.this.handler != null) {
                        Audio369711.this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio369711.this.removeDialog(3);
                                Audio369711.this.setTrackInfo(item, null);
                                Audio369711.this.trackInfoScrollY = 0;
                                Audio369711.this.showingTrackInfo = true;
                                Audio369711.this.showDialog(2);
                            }
                        });
                    }
                }
            };
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                this.pendingLoadTask = assetTask;
                try {
                    String uri = item.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    // Bundled files live under the playlist folder when one is set. For example,
                    // folder "a" and uri "b.mp3" open "a/b.mp3", while an empty or missing folder
                    // uses the uri alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    // openFd throws IOException for a missing asset or one stored compressed; the
                    // catch then shows the item's own info as on failure.
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    this.pendingLoadTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio369711.this.removeDialog(3);
                                Audio369711.this.setTrackInfo(item, null);
                                Audio369711.this.trackInfoScrollY = 0;
                                Audio369711.this.showingTrackInfo = true;
                                Audio369711.this.showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            this.pendingLoadTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
        }
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio369711.this.removeDialog(3);
                }
            });
        }
    }
}

/**
 * Return from the write-settings screen with code 50. If access is now granted and a request is
 * pending, the chain continues with the storage step; otherwise the request is dropped.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
        if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
            }
        } else {
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, intent);
}

private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having telephony.
    if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
        return false;
    }
    return true;
}

/**
 * Final step of the chain. It checks that external storage is mounted, the position is valid, the
 * item is not a live stream and, for ringtones, that the device has telephony. It then starts
 * SetRingtoneService with the item, the playlist folder and the sound type. Each failed check
 * shows a toast instead.
 */
private void setAsSound(int position, int soundType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.hasTelephony() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
    }
    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
}

/**
 * Maps the platform sound type codes 1, 2 and 4 to display names. Any other value throws, so
 * callers must pass one of these three.
 */
private String getSoundTypeName(int soundType) {
    switch (soundType) {
        case 4: {
            return this.getString(R.string.alarm_sound);
        }
        case 1: {
            return this.getString(R.string.ringtone);
        }
        case 2: {
            return this.getString(R.string.notification_sound);
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
}

/**
 * Describes a track for sharing and always wraps the result in the listening_to template, even
 * when the text is empty. With no title it uses the URI alone, or nothing if the URI is empty too.
 */
private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
        String title = item.title;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present fields are joined inside brackets after the title. For example, title
            // "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                String details = title + " (";
                if (hasArtist) {
                    details = details + artist;
                    if (hasAlbum) {
                        details = details + ", " + album;
                    }
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasAlbum) {
                    details = details + album;
                    if (hasYear) {
                        details = details + ", " + year;
                    }
                } else if (hasYear) {
                    details = details + year;
                }
                title = details + ")";
            }
            // A shareable URI is appended after a space.
            text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
        } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                text = item.uri;
            }
        }
    }
    return this.getString(R.string.listening_to, text);
}

/**
 * Play hands the local list to the service and starts its current index, or 0 without a list. Prev
 * and next go to the service when it is playing this list; otherwise they only move the local
 * cursor and redraw. Shuffle toggles, and repeat cycles through its modes with a toast for each.
 */
@Override
public void onClick(View view) {
    if (view == null) {
        return;
    }
    int n = view.getId();
    if (n == R.id.play) {
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio369711.getEventName();
            this.getActivityTitleForAnalytics();
        }
    } else if (n == R.id.pause) {
        if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
    } else if (n == R.id.stop) {
        if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    } else if (n == R.id.prev) {
        if (this.isPlayingPlaylist()) {
            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (n == R.id.next) {
        if (this.isPlayingPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceType.MANUAL);
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (n == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as on, so the tap switches back to sequential.
        if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
        }
        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
    } else if (n == R.id.indicator_repeat) {
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
        switch (this.getRepeatMode()) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }
}

/**
 * If the menu item exists, its action view is expanded now; otherwise the request is parked in
 * progressWhenReady for onCreateOptionsMenu.
 */
private void startRefreshAnimation() {
    if (this.refreshItem != null) {
        this.refreshItem.expandActionView();
        this.progressWhenReady = false;
        return;
    }
    this.progressWhenReady = true;
}

private void stopRefreshAnimation() {
    if (this.refreshItem != null) {
        this.refreshItem.collapseActionView();
    }
    this.progressWhenReady = false;
}

/**
 * Looks the seek bar up again and syncs it with the service. It returns early when the layout has
 * no seek bar.
 */
private void updatePlayerUi() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar == null) {
        return;
    }
    // When the service plays this list, the bar's max becomes the track duration. Position, time
    // labels and title are filled in, the one-second poll starts if playing, and the seek listener
    // is installed. In every other case the bar is disabled, the times read 0:00, the title shows
    // no_track and the list is redrawn.
    if (this.audioService != null && this.isPlayingPlaylist()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's now-playing text replaces the title only when the title view was
            // dropped, nothing was shown yet, or the no_track placeholder is shown. Otherwise a
            // title set by a broadcast stays.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int n = this.audioService.getPosition();
            if (n != -1) {
                this.seekBar.setProgress(n);
                this.setCurrentTime(TimeFormatter.format(n));
            } else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTime(TimeFormatter.format(duration));
            } else {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                // The user flag filters out programmatic setProgress calls from the poller and the
                // receivers, so only drags seek. The label follows the drag even when the service
                // is on another list.
                if (bl && Audio369711.this.audioService != null) {
                    if (Audio369711.this.isPlayingPlaylist()) {
                        Audio369711.this.audioService.seekTo(n);
                    }
                    Audio369711.this.setCurrentTime(Audio369711.formatTime(n));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
        return;
    }
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    this.updatePlayPauseButtons(false);
    this.setCurrentTime("0:00");
    this.setTotalTime("0:00");
    this.setTrackTitle(this.getString(R.string.no_track));
    this.startBlinking();
    RecyclerView.Adapter adapter = this.trackList.getAdapter();
    if (adapter != null) {
        adapter.notifyDataSetChanged();
    }
}

/**
 * maxAge goes to the manager as MAX_AGE_MILLISECS; the outcome comes back as PLAYLIST_LOADED or
 * PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.action.LOAD", null, this, Audio369711_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369711_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
}

/**
 * The playlist object is handed over through setLoadedPlaylist before the service starts; the
 * intent carries only the file name.
 */
private void savePlaylist() {
    Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.action.SAVE", null, this, Audio369711_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369711_playlist.json");
    Audio369711_PlaylistManager.setLoadedPlaylist(this.playlist);
    this.startService(intent);
}

private void updatePlayPauseButtons(boolean bl) {
    // Pause shows and play hides only when playing is requested and the service is on this list.
    // Whenever both buttons exist, exactly one of them is visible.
    boolean bl2 = bl && this.isPlayingPlaylist();
    if (this.playButton == null) {
        this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
        if (bl2) {
            this.playButton.setVisibility(View.GONE);
        } else {
            this.playButton.setVisibility(View.VISIBLE);
        }
    }
    if (this.pauseButton == null) {
        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
        if (bl2) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }
}

/**
 * SHUFFLE tints the icon with primaryColor. Every other mode resets the icon and tints it with
 * accentColor.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
}

/**
 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use primaryColor, while OFF
 * and any other mode use accentColor.
 */
private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (imageView == null) return;
    switch (repeatMode) {
        case OFF: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        case ONE_TRACK: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        case ALL_TRACKS: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The plain colour filter set here is replaced on the next line by the primaryColor
            // SRC_IN filter, so only the latter takes effect.
            imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        default: {
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
}

private void showToast(String text) {
    if (text == null) return;
    if (text.length() <= 0) return;
    // Created once with empty text; later calls only swap the text.
    if (this.statusToast == null) {
        this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.statusToast == null) return;
    this.statusToast.setText(text);
    this.statusToast.show();
}

private void setTotalTime(String time) {
    if (this.totalTimeView == null) {
        this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
        this.totalTimeView.setText(time);
    }
}

private void setCurrentTime(String time) {
    if (this.currentTimeView == null) {
        this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
        this.currentTimeView.setText(time);
    }
}

/**
 * statusText is updated even when the view is missing, so the title still reaches the
 * instance-state bundle.
 */
private void setTrackTitle(String title) {
    this.statusText = title;
    if (this.titleView == null) {
        this.titleView = (TextView)this.findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
        this.titleView.setText(title);
    }
}

/**
 * Stops the blink timer and makes the elapsed time visible again. It acts only once the label has
 * been looked up.
 */
private void startBlinking() {
    if (this.blinkTask != null && this.currentTimeView != null) {
        this.blinkTask.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }
}

/**
 * Needs a bound cache service and a non-empty name. The name is resolved to a full path by the
 * service before checking the disk.
 */
private boolean isCachedFileExists(String path) {
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
}

/**
 * Fills the info dialog fields for a stream or plain item. Artist, album and year are always
 * cleared here, and the description always comes from the item.
 */
private void setTrackInfo(AudioItem item, StreamInfo info) {
    // Only an info object other than the shared StreamInfo.empty() instance counts as stream data.
    if (info != null && info != StreamInfo.empty()) {
        String property = System.getProperty("line.separator");
        // With a current song, the title becomes item title, two line separators, then the song,
        // so the song sits one blank line below.
        if (info.getSongTitle().length() > 0) {
            this.trackInfoTitle = item.title + property + property + info.getSongTitle();
        } else {
            this.trackInfoTitle = item.title;
        }
        // Lists status, current and unique listeners, peak listeners, max listeners and bitrate on
        // separate lines. Status 0 shows offline and any other value shows online.
        this.trackInfoShoutcast = new StringBuilder()
                .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
                .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
                .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
        this.trackInfoTitle = item.title;
        this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
}

/**
 * Delegates to TimeFormatter so the poller, the receiver and the seek listener format positions
 * the same way.
 */
static String formatTime(int millis) {
    return TimeFormatter.format(millis);
}

/**
 * Looks the seek bar up again if it was dropped, then zeroes the bar and the elapsed-time label.
 */
private void resetProgress() {
    if (this.seekBar == null) {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
        this.seekBar.setProgress(0);
    }
    this.setCurrentTime("0:00");
}

/**
 * Starts the blink timer; startBlinking stops it again.
 */
private void blinkCurrentTime() {
    if (this.blinkTask != null) {
        this.blinkTask.start();
    }
}

// Hands the given playlist to the service, keeping the track the service is currently on
private void applyServicePlaylist(Playlist playlist) {
    // When the service's list differs from the local one but isSameAs the new one, the new list's
    // cursor is moved to the track the service is on. That track is found by the service list's
    // own index when its item matches the service's current item, and otherwise looked up in the
    // new list by item, then by URI. A service list unrelated to the new one makes the method
    // return without handing anything over.
    if (this.audioService != null && playlist != null) {
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // An index of -1, or one whose item no longer matches the service's current item,
                // is not trusted, so the track is located again.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // If the track is not found, the cursor stays where the new list had it.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The player state is copied whenever the service has a list, even when the two lists
            // were already equal.
            playlist.playerState = this.audioService.getState();
        }
        // With no service list at all, the new list is handed over directly.
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }
}

/**
 * Both indicators follow the stored preferences.
 */
private void refreshModeIndicators() {
    this.updateShuffleIndicator(this.getPlaylistMode());
    this.updateRepeatIndicator(this.getRepeatMode());
}

static boolean logUpdatingPlayer() {
    return true;
}

static boolean logPlayerState() {
    return false;
}

static boolean logNowPlayingText() {
    return true;
}

/**
 * Returns false, and onServiceConnected passes this result to setAutoPlay, so changing the value
 * here switches auto-play on there.
 */
static boolean logCacheState() {
    return false;
}

/**
 * Background pass that reconciles the cache service's entries with the files on disk and with what
 * the player is doing. It reads the activity's playlist and services from its worker thread and
 * stops early when cancelled. When any entry changed, onPostExecute redraws the list.
 */
final class CacheSyncTask
extends AsyncTask {
    Audio369711 activity;

    @Override
    protected final void onPostExecute(Object object) {
        // A cancelled task never redraws, even if it had finished its scan.
        Boolean result = (Boolean) object;
        if (!this.isCancelled() && result && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        Playlist playlist = this.activity.playlist;
        boolean changed = false;
        // Needs both a playlist and a cache service; otherwise the task reports no change.
        if (playlist != null && this.activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // For a list the service is not playing, the comparison below is made against an
                // empty item, so no row is treated as current.
                AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int n = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < n && !this.isCancelled(); ++i) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) continue;
                    String uri = audioItem.uri;
                    boolean isCurrent = audioItem.isSameAs(currentItem);
                    // A cached flag whose file is missing, or whose caching is disabled, is
                    // cleared. A DOWNLOADED entry whose file exists becomes cached; otherwise it
                    // is reset to NONE.
                    if (this.activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (!(cacheEnabled && this.activity.isCachedFileExists(cacheItem.fileName))) {
                                this.activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                this.activity.cacheService.setFlag(uri, true);
                            } else {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // The state is read from the item fetched before the updates above, so a
                        // reset made in this pass does not affect the checks below.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading when auto-download is on. A PLAYING or
                        // STREAMING state left on a track that is not current becomes STOPPED.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                this.activity.cacheService.download(audioItem.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                            this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current track's state mirrors the service: streaming, playing or paused.
                    // A stopped service leaves it untouched, and no change is recorded.
                    if (playingPlaylist && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) {
                                continue;
                            }
                            this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                }
            } else {
                // Without a player service, only the file checks run.
                int n = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < n && !this.isCancelled(); ++i) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem == null) continue;
                    String uri = audioItem.uri;
                    if (this.activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                            if (cacheEnabled && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.cacheService.setFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && this.activity.isCachedFileExists(cacheItem.fileName)) {
                                this.activity.cacheService.setFlag(uri, true);
                            } else {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
        } else if (this.activity.playlist != null) {
            AudioCacheService service = this.activity.cacheService;
        }
        // The boolean is boxed because the raw AsyncTask passes results as Object.
        return new Boolean(changed);
    }
}

public class AudioCacheServiceReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Audio369711.logCacheState();
    }
}

/**
 * Applies service broadcasts to the UI, ignoring every one of them unless the service is playing
 * this list.
 */
public class AudioServiceReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String string2 = intent.getAction();
        if (!Audio369711.this.isPlayingPlaylist()) {
            return;
        }
        if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(string2)) {
            String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
            intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title, shows the pause button, stops blinking and zeroes
                // the progress.
                case Preparing: {
                    if (Audio369711.this.audioService != null) {
                        Audio369711.this.setTrackTitle(Audio369711.this.audioService.getNowPlayingText());
                    }
                    Audio369711.this.updatePlayPauseButtons(true);
                    Audio369711.this.startBlinking();
                    if (Audio369711.this.seekBar != null) {
                        Audio369711.this.seekBar.setProgress(0);
                    }
                    Audio369711.this.setCurrentTime("0:00");
                    break;
                }
                case Stopped: {
                    Audio369711.this.resetProgress();
                    Audio369711.this.updatePlayPauseButtons(false);
                    Audio369711.this.startBlinking();
                    // A stopped player blanks the title unless it already shows no_track.
                    if (Audio369711.this.statusText != null && !Audio369711.this.statusText.equals(Audio369711.this.getString(R.string.no_track))) {
                        Audio369711.this.setTrackTitle("");
                    }
                    break;
                }
                // Playing re-syncs the whole player UI, which also restarts the one-second poll.
                case Playing: {
                    Audio369711.logUpdatingPlayer();
                    Audio369711.this.updatePlayerUi();
                    Audio369711.this.updatePlayPauseButtons(true);
                    Audio369711.this.startBlinking();
                    break;
                }
                // Paused shows the play button and makes the elapsed time blink.
                case Paused: {
                    Audio369711.this.updatePlayPauseButtons(false);
                    Audio369711.this.blinkCurrentTime();
                    break;
                }
                default: {
                    break;
                }
            }
            // Rows are redrawn after every state change so their playing markers follow the
            // service.
            RecyclerView.Adapter adapter = Audio369711.this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // The seek position arrives in milliseconds and is shown with formatTime; without a seek
        // bar only the logging call runs.
        if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(string2)) {
            if (Audio369711.this.seekBar != null) {
                int n = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                Audio369711.this.seekBar.setProgress(n);
                Audio369711.this.setCurrentTime(Audio369711.formatTime(n));
                return;
            }
            Audio369711.logPlayerState();
            return;
        }
        if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string2)) {
            Audio369711.logNowPlayingText();
            String text = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows no_track. A stopped service blanks the title instead
            // of showing the new text, unless the title already shows no_track.
            if (text != null && text.length() != 0) {
                if (Audio369711.this.audioService != null && Audio369711.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio369711.this.statusText != null
                        && !Audio369711.this.statusText.equals(Audio369711.this.getString(R.string.no_track))) {
                    text = "";
                }
            } else {
                text = Audio369711.this.getString(R.string.no_track);
            }
            Audio369711.this.setTrackTitle(text);
            return;
        }
        // Only ERROR reaches the body; TRACK_CHANGED and any other action end here without effect.
        if (!"com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(string2)
                && "com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(string2)) {
            String message = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
            if (message != null) {
                Audio369711.this.setTrackTitle(message);
            }
        }
    }
}

/**
 * LOADED and EXPANDED install the manager's playlist with the stored modes, sync the service and
 * redraw. LOADED also saves the list and refreshes the player UI. NOT_LOADED falls back to
 * expansion, and ERROR stops the refresh indicator only for expansion errors.
 */
public class PlaylistManagerReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String string2 = intent.getAction();
        if ("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string2)) {
            // Computed before the playlist field is replaced. It is true when the service holds no
            // list or holds the old local one, and in that case the service is switched to the new
            // list after applyServicePlaylist.
            boolean bl = Audio369711.this.audioService != null && (Audio369711.this.audioService.getPlaylist() == null || Audio369711.this.audioService.getPlaylist().isSameAs(Audio369711.this.playlist));
            Playlist.RepeatMode repeatMode = Audio369711.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio369711.this.getPlaylistMode();
            // The manager passes the list through a static slot rather than the intent; a null
            // slot leaves everything unchanged.
            Playlist loaded = Audio369711_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
                Audio369711.this.playlist = loaded;
                Audio369711.this.playlist.repeatMode = repeatMode;
                Audio369711.this.playlist.shuffleMode = shuffleMode;
                Audio369711.this.applyServicePlaylist(Audio369711.this.playlist);
                Audio369711.this.refreshTrackList();
                Audio369711.this.refreshModeIndicators();
                // The newly installed list is saved back through the manager.
                Audio369711.this.savePlaylist();
                if (bl) {
                    Audio369711.this.audioService.setPlaylist(Audio369711.this.playlist);
                    Audio369711.this.audioService.startPosition = 0;
                }
                Audio369711.logUpdatingPlayer();
                Audio369711.this.updatePlayerUi();
                Audio369711.logPlayerState();
                if (Audio369711.this.audioService != null && Audio369711.this.isPlayingPlaylist() && Audio369711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio369711.this.blinkCurrentTime();
                }
                Audio369711.logCacheState();
            }
            return;
        }
        // No usable saved file, so the list is rebuilt by expansion.
        if ("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string2)) {
            Audio369711.this.expandPlaylist();
            return;
        }
        // Same install steps as LOADED, but without saving or a player UI refresh; the manager was
        // already told to save after expanding.
        if ("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string2)) {
            boolean bl2 = Audio369711.this.audioService != null && (Audio369711.this.audioService.getPlaylist() == null || Audio369711.this.audioService.getPlaylist().isSameAs(Audio369711.this.playlist));
            Playlist.RepeatMode repeatMode = Audio369711.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio369711.this.getPlaylistMode();
            Playlist expanded = Audio369711_PlaylistManager.getLoadedPlaylist();
            if (expanded != null) {
                Audio369711.this.playlist = expanded;
                Audio369711.this.playlist.repeatMode = repeatMode;
                Audio369711.this.playlist.shuffleMode = shuffleMode;
                Audio369711.this.applyServicePlaylist(Audio369711.this.playlist);
                Audio369711.this.refreshTrackList();
                Audio369711.this.refreshModeIndicators();
                if (bl2) {
                    Audio369711.this.audioService.setPlaylist(Audio369711.this.playlist);
                    Audio369711.this.audioService.startPosition = 0;
                }
                Audio369711.logCacheState();
            }
            // The indicator stops even when no list was available.
            Audio369711.this.stopRefreshAnimation();
            return;
        }
        // Only ERROR is handled; PLAYLIST_SAVED needs no action here.
        if (!"com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string2)
                && "com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.broadcast.ERROR".equals(string2)) {
            String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for an unknown status name; a null status is skipped above. Save
                // and load errors return quietly.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING: {
                        return;
                    }
                    case ERROR_LOADING: {
                        return;
                    }
                    case ERROR_EXPANDING: {
                        Audio369711.this.stopRefreshAnimation();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}

/**
 * Both ringtone broadcasts are received, but neither changes anything on this screen.
 */
public class SetRingtoneReceiver
extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String string2 = intent.getAction();
        if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(string2)) return;
        if (!"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(string2)) return;
    }
}

}
