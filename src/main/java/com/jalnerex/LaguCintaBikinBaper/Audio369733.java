/*
 * Shows a playlist screen that binds to AudioService for playback and mirrors its state in a seek
 * bar, time labels and play, pause, shuffle and repeat controls. It also lets a user play, cache,
 * share or set tracks as system sounds. The list is built straight from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio369733_PlaylistManager, which loads, expands
 * and saves it in a service and answers through local broadcasts. onStart binds the service and
 * registers three receivers, and onStop unregisters them and unbinds. Service broadcasts and
 * player updates apply only while the activity's playlist isSameAs the service's.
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

public class Audio369733 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean flagEnabled = true;
    /**
     * One checker shared by all instances of this class; isParentReachable asks it about this
     * activity under the "material" key.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
    /**
     * Toolbar swatch colour, stored by onToolbarSwatchReady when it is not -1 and painted as the
     * background of the music_controls bar.
     */
    private int swatchColor;
    /**
     * Text last written to the title bar by setTrackTitle. It survives recreation through the
     * "StatusText" key. updatePlayerUi and the service receiver compare it with the no_track
     * string to decide whether to overwrite or blank it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays
     * non-null between onStop and the next onStart. Every use checks it for null because nothing
     * is set before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true on connect and false on disconnect of the cache service.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. When it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so its
     * onPostExecute does not touch a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog for id 2. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. startTrackInfoLoad fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog for id 2
     * shows each section only when its text is non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. While it is non-null, showing dialog 3 starts a
     * lookup for it. It is saved under "GettingTrackInfo" so that onPrepareDialog still has an
     * item to look up when the managed dialog comes back after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup behind dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml: when they are equal, the remote status
     * lookup is skipped and an empty StreamInfo is shown. volatile makes a write from any thread
     * visible to the next read. The value is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether onStop
     * saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call plays track 0 and clears the
     * flag; a pending autoPlayTrack takes precedence.
     */
    private boolean pendingPlaylistRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needRefresh holds; expanding its action view marks a
     * refresh in progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; it mirrors playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * Looked up again on each updatePlayerUi and set to null in onStop. That also ends the
     * progressRunnable loop, which checks this field before rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, which forces a fresh lookup and
     * makes updatePlayerUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Style source id; -1 means not yet resolved, and onCreate resolves it once through
     * AppStyle.getSourceId.
     */
    int styleColor = -1;
    /**
     * Pending system sound request carried across permission dialogs and the settings screen. It
     * holds the context menu group (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position. -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences again on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already
     * made instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and text. applyThemeColors replaces it from the toolbar theme or
     * from the foreground passed by the swatch callback.
     */
    private int foregroundColor = -536870913;
    /**
     * Inactive variant of foregroundColor, used for the shuffle and repeat indicators when their
     * mode is off.
     */
    private int dimmedColor = -536870913;
    /**
     * serviceConnected is true from onServiceConnected until onStop or a disconnect.
     * serviceBinding marks a bind that has been requested, so onStart does not bind a second time.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Each can flag gates one context menu entry and the matching branch of onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; track info results and
     * asset errors reach the UI through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation when the activity was created, or -1 if no display was available.
     */
    private int initialRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * played once, after both the playlist and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection used for every bind to AudioService, by onStart and playTrack alike; onStop
     * unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder carries a reference to the service. Its get result may be null, which is
            // why the steps below check audioService again.
            Audio369733.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio369733.this.serviceConnected = true;
            Audio369733.this.updatePlayerUi();
            // Reconnecting while the service sits paused on this list resumes the blinking time
            // label.
            if (Audio369733.this.audioService != null && Audio369733.this.isPlaylistActive() && Audio369733.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio369733.this.startTimeBlink();
            }
            // Reconciles the two playlists. When the service already has a non-empty list that
            // isSameAs ours, the activity adopts the service's object, so both share one current
            // index and state. When the service's list is null or empty, ours is handed over. A
            // different non-empty list on the service is left alone, and the screen then stays
            // inactive.
            if (Audio369733.this.playlist != null && Audio369733.this.audioService != null) {
                final Playlist servicePlaylist = Audio369733.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio369733.this.playlist.isSameAs(servicePlaylist)) {
                        Audio369733.this.playlist = servicePlaylist;
                        // Like every handover in this class, the service's error count is reset to
                        // 0 and its autoplay is switched off.
                        Audio369733.this.audioService.errorCount = 0;
                        Audio369733.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio369733.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    Audio369733.this.audioService.setPlaylist(Audio369733.this.playlist);
                    Audio369733.this.audioService.errorCount = 0;
                    Audio369733.this.audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending refresh, and both
                // are cleared so this runs once. playTrack sends nothing while audioService is
                // null, which is why the request waits for this callback.
                if (Audio369733.this.autoPlayTrack >= 0) {
                    Audio369733.this.playTrack(Audio369733.this.autoPlayTrack);
                    Audio369733.this.autoPlayTrack = -1;
                    Audio369733.this.pendingPlaylistRefresh = false;
                }
                else if (Audio369733.this.pendingPlaylistRefresh) {
                    Audio369733.this.playTrack(0);
                    Audio369733.this.pendingPlaylistRefresh = false;
                }
            }
            // The indicators come from saved preferences, not from the service, so they show the
            // user's last choice.
            Audio369733.this.updateShuffleIndicator(Audio369733.this.getShuffleMode());
            Audio369733.this.updateRepeatIndicator(Audio369733.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            Audio369733.this.serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio369733.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio369733.this.cacheServiceBound = true;
            // changeFile selects the shared "audio_cache.dat" before loadAndMerge reads this
            // screen's own file; the calls run in that order.
            Audio369733.this.audioCacheService.changeFile("audio_cache.dat");
            Audio369733.this.audioCacheService.loadAndMerge("Audio369733_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio369733.this.cacheServiceBound = false;
            // Losing the cache service also drops the metadata loader.
            Audio369733.this.metadataLoader = null;
        }
    };
    /**
     * Each tick applies blinkVisible to the current time label and then flips it. With
     * blinkVisible false, the first tick hides the label and the second shows it again.
     * startTimeBlink starts the ticks while paused; stopTimeBlink and onStop end them.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio369733.this.currentTimeView != null) {
                if (Audio369733.this.blinkVisible) {
                    Audio369733.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio369733.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio369733.this.blinkVisible = !Audio369733.this.blinkVisible;
            }
        }
    });
    // Updates the seek bar once a second while a track is playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio369733.this.audioService != null) {
                if (Audio369733.this.seekBar != null) {
                    final int position = Audio369733.this.audioService.getPosition();
                    // getPosition gives -1 when the service has no position, and the label then
                    // shows 0:00.
                    if (position != -1) {
                        Audio369733.this.seekBar.setProgress(position);
                        Audio369733.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio369733.this.seekBar.setProgress(position);
                        Audio369733.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop, and
                    // updatePlayerUi starts it again. A null seekBar, as after onStop, also ends
                    // it.
                    if (Audio369733.this.audioService.isPlaying()) {
                        Audio369733.this.seekBar.postDelayed(Audio369733.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores saved state, and then obtains the playlist in one
     * of three ways: a manager load when expandable, resource arrays otherwise, or nothing new if
     * the manager is already loading. Playback waits for the service connection made in onStart.
     */
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio369733_activity_title);
        // The controls bar comes from a stub. When inflation yields no view the stub is hidden,
        // and each control lookup below tolerates null.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The lookup runs only while the field is still null; updatePlayPauseButtons repeats it
        // later for the same reason.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.styleColor == -1) {
            this.styleColor = AppStyle.getSourceId(this);
        }
        // Becomes true when the dialog was open or a lookup was pending at save time. Either way
        // the playlist is then loaded with a max age of 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restores the last title text, including an error message, before the service reports
            // anything.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        // No second request starts while the manager is already loading; the answer to the running
        // one reaches PlaylistManagerReceiver.
        if (!Audio369733_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369733_track_types, R.array.Audio369733_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge;
                // maxAge is 0 when track info is on screen or pending, and 86400000 ms (24 hours)
                // otherwise. For example, a fresh launch with no bundle passes 86400000.
                if (this.showingTrackInfo) {
                    maxAge = 0L;
                }
                else if (restoringTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // a fixed asset folder, with the saved shuffle and repeat modes and this class as
                // owner.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio369733/playlist_836796_647284_369733";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio369733_track_files, R.array.Audio369733_track_titles, R.array.Audio369733_track_descriptions, R.array.Audio369733_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                // Attaches the adapter now. Autoplay here fires only if the service is already
                // connected; otherwise onServiceConnected handles it.
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start with loading already under way, the flags are recomputed from
                // resources; after recreation the bundle values stand.
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio369733_track_types, R.array.Audio369733_track_files));
            }
            // Shows the busy indicator, or queues it until the menu exists.
            if (Audio369733_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }
        this.setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in initialRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the foreground from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves the control colours and tints every control. A foreground of -1 means read it from
     * the toolbar theme; if that theme attribute is missing, the previous foregroundColor stays.
     * dimmedColor starts equal to foregroundColor and becomes its inactive variant when the theme
     * is found. Shuffle and repeat get the dimmed tint here, and the indicator updaters later
     * recolour them per mode.
     */
    private void applyThemeColors(int foreground) {
        if (foreground == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.foregroundColor = foreground;
        }
        this.dimmedColor = this.foregroundColor;
        int toolbarTheme2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.foregroundColor);
        }
        View findViewById = findViewById(R.id.play);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.pause);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.track_title);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.foregroundColor);
        }
        findViewById = findViewById(R.id.time_current);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.foregroundColor);
        }
        findViewById = findViewById(R.id.prev);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.next);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.indicator_shuffle);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.indicator_repeat);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.time_total);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.foregroundColor);
        }
    }

    /**
     * Paints the controls bar with the toolbar's swatch unless it is -1, then re-tints the
     * controls with the given foreground; -1 again falls back to the theme.
     */
    protected void onToolbarSwatchReady(int swatch, int foreground) {
        View findViewById;
        if (swatch != -1) {
            this.swatchColor = swatch;
            findViewById = findViewById(R.id.music_controls);
            if (findViewById != null) {
                ((LinearLayout) findViewById).setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * Lower-cases the prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio369733_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Binding and receiver registration are guarded, so repeated calls neither bind nor register
     * twice.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is pending; onStop clears both flags
        // after unbinding a completed connection.
        if (!this.serviceConnected && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        // Receivers are created only when null, and onStop unregisters them and sets them back to
        // null, which keeps registrations balanced.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Before the first connection audioService is null, so this shows the idle state. After a
        // restart the old reference is still set, so the real state shows at once.
        this.updatePlayerUi();
    }

    protected void onUserLeaveHint() {
    }

    protected void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and the player state on every pause.
     */
    protected void onPause() {
        super.onPause();
        this.savePlayerState();
        this.configChanging = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds the service, unregisters the
     * receivers and drops cached views.
     */
    protected void onStop() {
        super.onStop();
        // isSaving prevents queueing a second save while one is in flight.
        if (this.playlistExpandable && !Audio369733_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds only after a completed connection.
        if (this.serviceConnected) {
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next updatePlayerUi look them up again and rewrite the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // The blink restarts from onServiceConnected when the service is rebound in onStart.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Blinking may have left the label hidden, so it is forced visible.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // Collapses the busy indicator so it is not left expanded across the stop.
        this.hideRefreshItem();
    }

    /**
     * Cancels a pending track info lookup and drops the service reference.
     */
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the track info dialog and the menu need to come back the same after recreation.
     * The scroll offset is written only while the dialog shows; otherwise onCreate reads the
     * default 0.
     */
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * On returning, an expandable list is refreshed from the manager's last status. EXPANDED
     * expands again, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus readStatus = Audio369733_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands the manager an empty playlist that carries only folder, modes and owner, through the
     * static setCurrentPlaylist. The track arrays travel as resource ids in the intent. The
     * manager expands the list, saves it to the JSON file because of SAVE_AFTER_EXPANDING, and
     * reports PLAYLIST_EXPANDED to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio369733_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio369733/playlist_836796_647284_369733";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio369733_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369733_track_files);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369733_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369733_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369733_track_types);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369733_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        this.showRefreshItem();
    }

    /**
     * Attaches or updates the adapter and restores the scroll position saved by savePlayerState.
     * It then handles a pending autoplay once the service is connected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio369733));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // 0 when nothing was saved, so the list starts at the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // list. If it is playing anything, or paused on this list, the request is dropped. For
            // example, autoPlayTrack 4 with the service playing another list leaves that list
            // playing and sets autoPlayTrack to -1.
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending refresh there is nothing to play.
                if (!this.pendingPlaylistRefresh) {
                    return;
                }
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then asks the service to play that position with this
     * whole playlist. If the adapter has no item there or audioService is null, nothing reaches
     * the service and only the index moves.
     */
    private void playTrack(final int position) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);
            // The play intent uses the service's own action and class; the index extra selects the
            // track.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Forces updatePlayerUi to rewrite the title with the new track's text.
            this.trackTitleView = null;
            // If the connection dropped, the same intent is reused to bind again; otherwise the UI
            // refreshes now.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences store used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", 0);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and persists the
     * mode with a synchronous commit. It toasts s when it is non-empty; a null s stays silent, as
     * the options menu path uses it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the mode on both playlists. With SHUFFLE, the activity's list is shuffled, and the
     * service's list is shuffled too unless hasSameOrder(this.playlist) is true. With no activity
     * list, the service's list is always shuffled. SEQUENTIAL only changes the field.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf either returns a constant or throws on an
     * unknown name, so the fallbacks below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes three values into the activity's preferences: the first fully visible row (0 when no
     * row is fully visible, as with an empty list), the playlist's player state name and its
     * current index. Skipped entirely before the layout manager exists.
     */
    private void savePlayerState() {
        if (this.layoutManager != null) {
            int firstVisible;
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The share item becomes an action with an icon, or is removed, according to showShareAction.
     * The refresh item is kept and remembered only when needRefresh is set, and a spinner
     * requested earlier is shown now.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedShuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem checkedRepeatItem = repeatSubMenu.findItem(itemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; anything not marked handled goes on to super.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Stop goes through the service's own stop action.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Repeat choices need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Shuffle choices change the mode without a toast and still pass the item on to super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Saves scroll and player state, then asks the manager to expand the list again.
            case R.id.refresh: {
                this.savePlayerState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the service's now playing text plus the current item's uri
            // when the service has a track. Otherwise it comes from the playlist's current item,
            // and failing that from the app name. For example, now playing "Song A" with a
            // shareable uri gives listening_to formatted with "Song A", a space, then the uri.
            case R.id.share: {
                String status = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        status = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    status = this.describeItem(this.playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = this.getString(R.string.listening_to, new Object[] { AppStyle.getAppName(this, this.styleColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", status);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the service is bound and plays a list that isSameAs this activity's; most
     * player updates require it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Group ids encode the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Every item id is the row position, which onContextItemSelected reads back. Invalid positions
     * get no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with voice telephony.
            if (this.canSetRingtone && this.hasVoiceTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position; -1 or an unknown
     * group goes to super. Groups 1 to 3 need write-settings access first, then storage permission
     * in setRingtoneWithPermission. The other groups play, pause, stop, cache, reset or share a
     * track.
     */
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            handled = true;
            switch (groupId) {
                case 1: {
                    if (this.canSetRingtone) {
                        // Without write-settings access, requestWriteSettings asks first and opens
                        // the settings screen on OK; onActivityResult resumes the request.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.canSetNotification) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.canSetAlarm) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.canShare) {
                        Intent intent = null;
                        // Share text comes from describeItem; a missing item or missing playlist
                        // gives a toast instead.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String shareText = this.describeItem(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[] { AppStyle.getAppName(this, this.styleColor) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // Stores the item for onPrepareDialog, which starts the lookup when
                            // dialog 3 shows.
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Only cacheable, non-live items can be downloaded.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent whenever action, component and request code match,
                            // ignoring extras. The request codes from IdGenerator.next are what
                            // tell such play intents for different tracks apart.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369733_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio369733_PlaylistManager.createLoadIntent(this, "Audio369733_playlist.json");
                            // The load intent for the saved playlist file travels inside the play
                            // intent as its own PendingIntent.
                            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is queued directly.
                                // Otherwise AudioCacheService is started with the same uri and
                                // play intent as extras, with AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop acts only on the current track of the list the service is playing;
                    // other rows do nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 16: {
                    // Pause uses the same current-track test as stop.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Download without autoplay, either direct or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Deletes the cached copy, either direct or through a DELETE intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item.uri);
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // Resets the saved position to 0. For the current track of the active
                        // list, the service also seeks to 0. For other rows only the cache's
                        // progress changes, which needs the cache service. Rows refresh only when
                        // something was reset.
                        boolean positionReset = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            positionReset = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent route here.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                        break;
                    }
                    break;
                }
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Stores the request, then checks storage permission. Without it, a rationale dialog or a
     * direct request follows, using the group (1, 2 or 3) as request code so
     * onRequestPermissionsResult can map it back. With it, the group maps to a ringtone type (3 to
     * 4 alarm, 2 to 2 notification, 1 to 1 ringtone), and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            default: {
                                Audio369733.this.pendingRingtoneType = -1;
                                Audio369733.this.pendingTrackIndex = -1;
                                return;
                            }
                            // which is -1 for OK and -2 for Cancel, the DialogInterface button
                            // constants; showPermissionDialog wires this one listener to both
                            // buttons.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio369733.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio369733.this.pendingRingtoneType);
                                return;
                            }
                            case -2: {
                                Audio369733.this.pendingRingtoneType = -1;
                                Audio369733.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio369733.this.pendingRingtoneType = -1;
                        Audio369733.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            }
        }
        else {
            switch (pendingRingtoneType) {
                case 3: {
                    this.setRingtone(pendingTrackIndex, 4);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, 2);
                    break;
                }
                case 1: {
                    this.setRingtone(pendingTrackIndex, 1);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; dismissal
     * goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes are the menu groups from setRingtoneWithPermission, mapped to types the same
     * way as there. grantResults[0] == 0 means granted, and an empty array sets nothing. Pending
     * values are cleared after every result, even for codes handled by super.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this app's
     * package with request code 50. OK leaves the pending values for onActivityResult, while
     * Cancel or dismissal clears them.
     */
    private void requestWriteSettings(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio369733.this.pendingRingtoneType = -1;
                        Audio369733.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                        Audio369733.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Audio369733.this.pendingRingtoneType = -1;
                        Audio369733.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio369733.this.pendingRingtoneType = -1;
                Audio369733.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Receives a lookup result and clears the task and item at once. On the handler it then closes
     * the progress dialog, fills the fields and shows dialog 2. With a StreamInfo that is neither
     * null nor empty, the song follows the title after a blank line, so "Radio" and "Tune" become
     * "Radio", two separators, "Tune". The stream section then lists status, listeners, peak,
     * maximum and bitrate. Artist, album and year are always blank here.
     */
    void startTrackInfoLoad(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post((Runnable)new Runnable() {
                @Override
                public final void run() {
                    Audio369733.this.removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio369733.this.trackInfoTitle = item.title + property + property + streamInfo.getSongTitle();
                        }
                        else {
                            Audio369733.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        Audio369733.this.trackInfoShoutcast = Audio369733.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio369733.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + property + Audio369733.this.getString(R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners }) + property + Audio369733.this.getString(R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners }) + property + Audio369733.this.getString(R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    }
                    else {
                        Audio369733.this.trackInfoTitle = item.title;
                        Audio369733.this.trackInfoShoutcast = "";
                    }
                    Audio369733.this.trackInfoArtist = "";
                    Audio369733.this.trackInfoAlbum = "";
                    Audio369733.this.trackInfoYear = "";
                    Audio369733.this.trackInfoDescription = item.description;
                    // A new result starts scrolled to the top.
                    Audio369733.this.trackInfoScrollY = 0;
                    Audio369733.this.showingTrackInfo = true;
                    Audio369733.this.showDialog(2);
                    Audio369733.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so such a
     * live stream skips the remote lookup.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown during a
     * lookup. Cancelling 3 aborts the running task and removes the dialog, so it is rebuilt next
     * time.
     */
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // Inflated once per dialog creation; onPrepareDialog fills it each time the dialog
                // shows.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio369733.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio369733.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio369733.this.trackInfoTask != null) {
                            Audio369733.this.trackInfoTask.cancel(true);
                            Audio369733.this.trackInfoTask = null;
                            Audio369733.this.trackInfoItem = null;
                            Audio369733.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog shows. For 3 it starts the lookup for trackInfoItem; for 2
     * it fills the sections from the trackInfo fields.
     */
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3 && this.trackInfoItem != null) {
                final AudioItem item = this.trackInfoItem;
                // Live streams use the remote stream status lookup unless the uri equals
                // lastBadHtml; in that case the empty result is shown at once without a lookup.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, item);
                        final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.startTrackInfoLoad(item, StreamInfo.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    final TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                    // Assets are opened under the playlist folder: folder "f" and uri "a.mp3" give
                    // "f/a.mp3", while a null or empty folder gives "a.mp3". A failed open clears
                    // the lookup and posts AssetInfoErrorRunnable.
                    if (item.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post((Runnable)new AssetInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (id == 3 && this.handler != null) {
                this.handler.post((Runnable)new MissingTrackInfoRunnable(this));
            }
            return;
        }
        // Each section's heading, divider and text are hidden when its text is null or empty and
        // shown otherwise; an empty title shows track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                }
                else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the text is laid out. It restores the
                        // offset saved across recreation, or 0 for a new result, and happens only
                        // when there is a description.
                        scrollView.post((Runnable)new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio369733.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
        }
    }

    /**
     * Request 50 returns from the write-settings screen. With access now granted and a request
     * pending, the ringtone flow resumes; without access the request is dropped. The result always
     * goes on to super.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, means no voice telephony.
     */
    private boolean hasVoiceTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Validates a system sound request and hands it to SetRingtoneService with the item, the
     * playlist folder and the type (1, 2 or 4). It is refused with a toast when external storage
     * is not mounted, no playlist exists, the position is invalid or the item is a live stream. A
     * ringtone is also refused without voice telephony, while notification and alarm sounds are
     * allowed.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasVoiceTelephony() || ringtoneType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 4, 2 and 1 to the alarm, notification and ringtone names; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String s;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
            case 2: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 1: {
                s = this.getString(R.string.ringtone);
                break;
            }
        }
        return s;
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, appends the uri after a
     * space when it is shareable, and wraps the result in listening_to. For example, title "T",
     * artist "A", no album and year "Y" give "T (A, Y)". With no title the uri alone is used, and
     * a null item gives empty text, still wrapped.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String s;
            if ((s = audioItem.title) != null && s.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                            if (hasYear) {
                                s = s + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                text = s;
                if (audioItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    text = s + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Handles the control buttons. Prev and next go to the service when it plays this list;
     * otherwise they only move the playlist's local position and refresh the rows, without playing
     * anything.
     */
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands over the playlist and plays its current index, or 0 when there is no
            // playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex = 0;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceType.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }

    /**
     * Collapses the indicator and clears any queued request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.startProgressPending = false;
    }

    /**
     * Refreshes the player bar from the service. With an active list it takes the max and position
     * from the service, restarts the progress loop while playing and lets user drags seek.
     * Otherwise it resets the bar to the idle state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when its view was dropped, no text is stored, or
                    // the text is no_track, so an error message set by the receiver stays. For
                    // example, after playTrack sets trackTitleView to null, the new now playing
                    // text is written.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 means no position yet and shows as 0:00; the duration below follows the
                    // same rule.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only for the active list; the time label follows the
                // thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio369733.this.audioService != null) {
                            if (Audio369733.this.isPlaylistActive()) {
                                Audio369733.this.audioService.seekTo(progress);
                            }
                            Audio369733.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge in milliseconds. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.action.LOAD", null, this, Audio369733_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369733_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, so it is set
     * before the service starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.action.SAVE", null, this, Audio369733_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369733_playlist.json");
        Audio369733_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the list is
     * active.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to the foreground colour and keeps the current drawable.
     * SEQUENTIAL and any other value reset the shuffle icon with the dimmed tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon dimmed, ALL_TRACKS shows it in the
     * foreground colour, and ONE_TRACK switches to the repeat-one icon in the foreground colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text even when the view is missing, so it is saved and restored later.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Does nothing while the time view is unknown; otherwise it stops the blinker and leaves the
     * label visible.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * True only when the cache service is bound and the file at its path for the non-empty name
     * exists on disk.
     */
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getPath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(final Playlist loaded) {
        // Callers set this.playlist to loaded first, so the isEqualTo and isSameAs tests below
        // both compare against the loaded list. When the service plays a list that isEqualTo it,
        // only the player state is copied. When the service plays a list that isSameAs the loaded
        // one, its current track is located in the loaded list. Any other service list returns
        // without a handover.
        if (this.audioService != null && loaded != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched with indexOf, then indexOfUri. A miss
                    // leaves index -1 and the loaded list's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state.
                loaded.playerState = this.audioService.getState();
            }
            // Also reached when the service has no list, which hands the loaded list over
            // directly.
            this.audioService.setPlaylist(loaded);
            this.audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Playback broadcasts are acted on only while this activity's list is active.
            if (!Audio369733.this.isPlaylistActive()) {
                return;
            }
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                // stateName must name a PlaybackState constant; Enum.valueOf throws otherwise,
                // including on null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and blinks the time; Playing refreshes the
                    // whole bar, which restarts the progress loop.
                    case Paused: {
                        Audio369733.this.updatePlayPauseButtons(false);
                        Audio369733.this.startTimeBlink();
                        break;
                    }
                    case Playing: {
                        Audio369733.this.updatePlayerUi();
                        Audio369733.this.updatePlayPauseButtons(true);
                        Audio369733.this.stopTimeBlink();
                        break;
                    }
                    // Stopped resets the bar and the time and blanks the title unless it shows
                    // no_track.
                    case Stopped: {
                        if (Audio369733.this.seekBar == null) {
                            Audio369733.this.seekBar = (SeekBar)Audio369733.this.findViewById(R.id.seekbar);
                        }
                        if (Audio369733.this.seekBar != null) {
                            Audio369733.this.seekBar.setProgress(0);
                        }
                        Audio369733.this.setCurrentTime("0:00");
                        Audio369733.this.updatePlayPauseButtons(false);
                        Audio369733.this.stopTimeBlink();
                        if (Audio369733.this.statusText != null && !Audio369733.this.statusText.equals(Audio369733.this.getString(R.string.no_track))) {
                            Audio369733.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new track's text and the pause button, with the time at
                    // 0:00.
                    case Preparing: {
                        if (Audio369733.this.audioService != null) {
                            Audio369733.this.setTrackTitle(Audio369733.this.audioService.getNowPlayingText());
                        }
                        Audio369733.this.updatePlayPauseButtons(true);
                        Audio369733.this.stopTimeBlink();
                        if (Audio369733.this.seekBar != null) {
                            Audio369733.this.seekBar.setProgress(0);
                        }
                        Audio369733.this.setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Row states are refreshed after every state change.
                final RecyclerView.Adapter adapter = Audio369733.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio369733.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    Audio369733.this.seekBar.setProgress(seekPosition);
                    Audio369733.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, new text is blanked unless no_track is
                // showing, matching the Stopped case.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio369733.this.getString(R.string.no_track);
                }
                else if (Audio369733.this.audioService != null && Audio369733.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio369733.this.statusText != null && !Audio369733.this.statusText.equals(Audio369733.this.getString(R.string.no_track))) {
                    s = "";
                }
                Audio369733.this.setTrackTitle(s);
            }
            else if (!"com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action) && "com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio369733.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a worker thread and reads the activity's playlist and services directly. Each
         * row with a cache entry is reconciled: a cached flag is cleared when caching is off or
         * the file is gone. A DOWNLOADED entry without the flag gets the flag if the file exists,
         * else state NONE. The loop stops early when cancelled.
         */
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (Audio369733.this.playlist != null && Audio369733.this.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service bound, queued rows are downloaded under auto download, and
                // PLAYING or STREAMING rows other than the current track become STOPPED. The
                // current track takes the service's state.
                if (Audio369733.this.audioService != null) {
                    final boolean sameList = Audio369733.this.playlist.isSameAs(Audio369733.this.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList) {
                        currentItem = Audio369733.this.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list, an empty item is used as the
                        // current one, so rows are compared with it rather than with the service's
                        // item.
                        currentItem = AudioItem.empty();
                    }
                    final int count = Audio369733.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = Audio369733.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (Audio369733.this.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = Audio369733.this.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !Audio369733.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        Audio369733.this.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Audio369733.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        Audio369733.this.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        Audio369733.this.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrent) {
                                        Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other state it is left as is and does
                            // not count as a change.
                            if (sameList && isCurrent) {
                                if (Audio369733.this.audioService.isPlaying()) {
                                    if (Audio369733.this.audioService.isStreaming()) {
                                        Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!Audio369733.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached flags are reconciled.
                    final int count = Audio369733.this.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = Audio369733.this.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (Audio369733.this.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = Audio369733.this.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !Audio369733.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        Audio369733.this.audioCacheService.setFlag(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && Audio369733.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        Audio369733.this.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        Audio369733.this.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Audio369733.this.playlist != null) {
                final AudioCacheService service = Audio369733.this.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        protected final void onCancelled() {
        }
        
        /**
         * Rows refresh only when an entry changed and the task was not cancelled.
         */
        protected final void onPostExecute(final Object o) {
            if (!this.isCancelled() && (boolean)o && Audio369733.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Audio369733.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's
         * current playlist with the saved modes and pass it to the service, and NOT_LOADED starts
         * an expansion. Of the error statuses, only ERROR_EXPANDING hides the busy indicator.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided against the old playlist before it is replaced: the service is updated
                // when bound and either without a list or playing one that isSameAs the old list.
                // For example, a service playing a list that is not isSameAs the old one gets
                // false and keeps its list.
                if (Audio369733.this.audioService == null || Audio369733.this.audioService.getPlaylist() != null && !Audio369733.this.audioService.getPlaylist().isSameAs(Audio369733.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio369733.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio369733.this.getShuffleMode();
                final Playlist currentPlaylist = Audio369733_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio369733.this.playlist = currentPlaylist;
                    Audio369733.this.playlist.repeatMode = repeatMode;
                    Audio369733.this.playlist.shuffleMode = shuffleMode;
                    Audio369733.this.syncServicePlaylist(Audio369733.this.playlist);
                    Audio369733.this.refreshAdapter();
                    Audio369733.this.updateShuffleIndicator(Audio369733.this.getShuffleMode());
                    Audio369733.this.updateRepeatIndicator(Audio369733.this.getRepeatMode());
                    // A loaded list is saved back to the JSON file right away.
                    Audio369733.this.savePlaylist();
                    if (updateService) {
                        Audio369733.this.audioService.setPlaylist(Audio369733.this.playlist);
                        Audio369733.this.audioService.errorCount = 0;
                    }
                    // Shows the active state and resumes the blink if the service sits paused on
                    // this list.
                    Audio369733.this.updatePlayerUi();
                    if (Audio369733.this.audioService != null && Audio369733.this.isPlaylistActive() && Audio369733.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio369733.this.startTimeBlink();
                    }
                }
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt by expansion.
                Audio369733.this.expandPlaylist();
            }
            else if ("com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio369733.this.audioService == null || Audio369733.this.audioService.getPlaylist() != null && !Audio369733.this.audioService.getPlaylist().isSameAs(Audio369733.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio369733.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio369733.this.getShuffleMode();
                final Playlist currentPlaylist = Audio369733_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio369733.this.playlist = currentPlaylist;
                    Audio369733.this.playlist.repeatMode = repeatMode;
                    Audio369733.this.playlist.shuffleMode = shuffleMode;
                    // No save follows here, because the expand request already carries
                    // SAVE_AFTER_EXPANDING.
                    Audio369733.this.syncServicePlaylist(Audio369733.this.playlist);
                    Audio369733.this.refreshAdapter();
                    Audio369733.this.updateShuffleIndicator(Audio369733.this.getShuffleMode());
                    Audio369733.this.updateRepeatIndicator(Audio369733.this.getRepeatMode());
                    if (updateService) {
                        Audio369733.this.audioService.setPlaylist(Audio369733.this.playlist);
                        Audio369733.this.audioService.errorCount = 0;
                    }
                }
                // Hides the busy indicator even when the manager has no playlist.
                Audio369733.this.hideRefreshItem();
            }
            else if (!"com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // status must name a PlaylistStatus constant; valueOf throws otherwise.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio369733.this.hideRefreshItem();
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
