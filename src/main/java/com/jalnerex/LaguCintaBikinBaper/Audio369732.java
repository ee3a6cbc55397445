/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by starting a bound AudioService with action intents. The playlist
 * is either built straight from four array resources or, when those resources mark it expandable,
 * loaded or expanded by Audio369732_PlaylistManager, which hands the result back through its
 * shared static playlist slot and a local broadcast. onStart binds the player service and
 * registers three local receivers, and onStop unbinds, unregisters them and saves the playlist, so
 * broadcast handling only happens between those two calls. Shuffle and repeat choices are kept in
 * a private preferences file and mirrored onto both this screen's playlist and the service's
 * playlist. A per-track context menu can set a track as ringtone, notification or alarm sound
 * after write-settings and storage permission steps, share it, open a metadata dialog, or act on
 * the audio cache.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, which is why the adapter is constructed with
 * this passed three times.
 */
public class Audio369732 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * Read by the five feature-flag initializers below when each instance is constructed, so it sets
   * the starting value of every context-menu and share-menu switch.
   */
  private static boolean defaultEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ActivityParentChecker activityHelper = new AndromoActivity.ActivityParentChecker();
  private LocalBroadcastManager localBroadcastManager;
  private Playlist playlist;
  /**
   * Each of these flags is checked both when the context menu is built and again when an item from
   * it is picked, so switching one off both hides the entry and blocks its action.
   */
  private boolean ringtoneEnabled = defaultEnabled;
  private boolean notificationEnabled = defaultEnabled;
  private boolean alarmEnabled = defaultEnabled;
  private boolean shareEnabled = defaultEnabled;
  private boolean shareMenuEnabled = defaultEnabled;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop; together with
   * serviceBinding it keeps onStart and playTrack from binding a second time.
   */
  private boolean serviceBound = false;
  private AudioService audioService;
  /**
   * -1 means not yet resolved; onCreate fills it from AppStyle.getSourceId and the share paths
   * pass it to AppStyle.getAppName for the fallback share text.
   */
  int accentColor = -1;
  private int swatchColor;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Receives the player service once bindService succeeds and reconciles this screen's playlist
   * with whatever the service is already holding.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and the service is taken from its serviceReference; if
      // that reference yields null, the null checks below skip the playlist handoff.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // Refreshes the seek bar, time labels, title and play/pause buttons from the service before
      // the playlist reconciliation below, so the first frame after connecting already reflects
      // service state.
      updatePlaybackUi();
      // A service that is already paused on this playlist gets the blinking time label at once,
      // the same cue the Paused branch of AudioServiceReceiver gives.
      if (audioService != null && isPlayingPlaylist()) {
        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // Three cases: the service holds a non-empty playlist that isSameAs this one, so the
      // service's instance is adopted and shown; the service holds nothing or an empty playlist,
      // so this one is handed over; or it holds a different non-empty playlist, in which case
      // neither side changes.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // The same handoff pattern of setting the playlist, startPosition = 0 and
            // setAutoPlay(false) is repeated wherever this screen passes a playlist to the
            // service.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A track index from the launching intent wins over startFirstTrack; both are one-shot
        // requests cleared here so a later reconnect does not start playback again. -1 means no
        // auto-play was requested.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startFirstTrack = false;
        } else if (startFirstTrack) {
          playTrack(0);
          startFirstTrack = false;
        }
      }
      // Redraws both indicators after binding, because getShuffleMode and getRepeatMode can fall
      // back to the service's values.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference stays set until onDestroy, so code
      // that checks only audioService != null can still reach it.
      serviceBound = false;
    }
  };
  /**
   * True from the moment a bind is requested until onStop, so a second onStart before the
   * connection callback arrives does not issue another bindService.
   */
  private boolean serviceBinding = false;
  private boolean playlistExpandable;
  private boolean startFirstTrack;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private boolean retainingInstance;
  /**
   * Cache service connection; the connected callback switches the service to the shared cache file
   * first and only then merges this screen's own cache file into it, an order the two calls rely
   * on.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.changeFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio369732_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The cache loader is dropped with the connection so nothing keeps using a disconnected
      // cache service.
      cacheLoader = null;
    }
  };
  /**
   * cacheTask is cancelled and cleared in onStop so a running PlaylistCacheTask does not touch the
   * list after the screen stops.
   */
  private MetadataLoader cacheLoader;
  private PlaylistCacheTask cacheTask;
  /**
   * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none, and each
   * consumer resets it to -1 after use.
   */
  private int autoPlayTrack = -1;
  /**
   * Whether the options menu keeps the refresh action; it is set for expandable playlists and
   * carried across recreation in the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a request to animate the refresh item made before the options menu existed;
   * onCreateOptionsMenu honours it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved,
   * restored and compared against the no-track string.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Flipped on each blink tick; the tick applies the current value and then inverts it, so
   * successive ticks alternate hidden and shown.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity; track-info results are posted through it
   * so dialogs are shown and removed on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Each tick toggles the current-time label, giving the paused look. Example from blinkVisible =
   * false: the first tick hides the label and sets true, the second shows it and sets false.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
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
   * Self-rescheduling seek bar refresher: it runs every 1000 ms while the service reports playing
   * and stops on its own once playback stops or onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the bar gets -1 while the label reads
          // 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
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
   * Hold a context-menu sound request (1 ringtone, 2 notification, 3 alarm) and its track across
   * the rationale dialog, the system permission prompt and the write-settings screen; -1 in both
   * means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused by showToast, so quick toggles of shuffle or repeat
   * replace its text instead of queueing new toasts.
   */
  private Toast toast = null;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio369732_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  protected void onUserLeaveHint() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio369732_activity_title);
    // The playback controls come from a ViewStub: it is pointed at the music_controls layout, the
    // inflated root is given View.NO_ID, and the stub is hidden if inflation returns nothing.
    final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      final View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
    // visibility; it repeats this lookup if they are still null.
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
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    // recyclerView is used without a null check here and in playTrack, so the audio_main layout
    // must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // accentColor starts at -1, so on a fresh instance it is always resolved here.
    if (accentColor == -1) {
      accentColor = AppStyle.getSourceId(this);
    }
    boolean showingDeviceInfo = false;
    // Restores what onSaveInstanceState wrote; the key strings must match exactly. A saved
    // GettingTrackInfo item means a track-info fetch was under way, which also forces a fresh
    // playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingDeviceInfo = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // setTrackTitle stores the restored text back into statusText and pushes it to the title
      // view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Without an AutoPlayTrack extra this stays -1 and nothing is auto-played.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    startFirstTrack = false;
    // While the playlist manager is idle, an expandable playlist is requested from it and a plain
    // one is built here synchronously; while it is busy, this screen only waits for its broadcast,
    // recomputing expandability on a fresh start and resuming the refresh animation if it is
    // expanding.
    if (!Audio369732_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio369732_track_types, R.array.Audio369732_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        final long MAX_LOAD_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
        // Passes one day, 86,400,000 ms, as the maximum age for the saved playlist, or 0 when a
        // track-info dialog was open or being fetched at the time the state was saved.
        loadPlaylist(showingTrackInfo || showingDeviceInfo ? 0 : MAX_LOAD_AGE_MILLISECS);
      } else {
        // Builds the playlist from four parallel array resources; the folder string is the asset
        // folder later used to open asset tracks in onPrepareDialog and passed to the ringtone
        // service in setAsSound.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio369732/playlist_836796_647284_369732";
        final Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio369732_track_files,
                R.array.Audio369732_track_titles, R.array.Audio369732_track_descriptions,
                R.array.Audio369732_track_types);
        // Shuffle and repeat come from the stored preferences so a rebuilt playlist keeps the
        // user's last choice.
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio369732_track_types, R.array.Audio369732_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio369732_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys on this screen adjust the music stream rather than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 tells applyColorTheme to take colours from the toolbar theme; onToolbarSwatchReady calls
    // it again once a swatch colour is known.
    applyColorTheme(-1);
  }

  /**
   * Computes primaryColor and secondaryColor and tints the control views with them: primary for
   * play, pause, previous, next and the three text views, secondary for the shuffle and repeat
   * icons, which the indicator updaters later retint per mode.
   */
  private void applyColorTheme(int swatchColor) {
    // -1 means no swatch colour: the primary colour is the toolbar theme's foreground, and if that
    // theme attribute does not resolve, primaryColor keeps its previous value.
    if (swatchColor == -1) {
      final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      primaryColor = swatchColor;
    }
    // secondaryColor starts equal to primaryColor and is replaced with the theme's inactive
    // variant of it when the toolbar theme resolves.
    secondaryColor = primaryColor;
    final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
    }
    final ImageView playControl = (ImageView) findViewById(R.id.play);
    if (playControl != null) {
      playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseControl = (ImageView) findViewById(R.id.pause);
    if (pauseControl != null) {
      pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView topTextView = (TextView) findViewById(R.id.track_title);
    if (topTextView != null) {
      topTextView.setTextColor(primaryColor);
    }
    final TextView bottomTextView = (TextView) findViewById(R.id.time_current);
    if (bottomTextView != null) {
      bottomTextView.setTextColor(primaryColor);
    }
    final ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView endTextView = (TextView) findViewById(R.id.time_total);
    if (endTextView != null) {
      endTextView.setTextColor(primaryColor);
    }
  }

  /**
   * The accentColor parameter shadows the field, so the field is not changed here; a swatch of -1
   * leaves the controls background alone, and primaryColor is forwarded so -1 falls back to the
   * theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int accentColor, int primaryColor) {
    if (accentColor != -1) {
      swatchColor = accentColor;
      final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(swatchColor);
      }
    }
    applyColorTheme(primaryColor);
  }

  /**
   * Returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the player service and registers the three local receivers on each start; onStop tears
   * both down, so each onStart recreates the receivers from null.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind only when neither bound nor already binding; PLAYER_TYPE extra 0 is the same value the
    // play paths put on their intents.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, 1);
    }

    // The receivers are created only when their field is null, which onStop guarantees by nulling
    // each one after unregistering it.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the connection callback arrives this shows the stopped, no-track state, since
    // audioService is still null on a first start.
    updatePlaybackUi();
  }

  /**
   * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
   * expansion, a SAVED status reloads the saved file with a one-day limit, and any other status
   * changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      final PlaylistStatus currentPlaylistStatus = Audio369732_PlaylistManager.getStatus(this);
      if (currentPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (currentPlaylistStatus == PlaylistStatus.SAVED) {
        // 86,400,000 fits in an int, so the cast keeps the value, and it widens back to long when
        // passed to loadPlaylist.
        final int MAX_ENTRY_AGE_MILLISECS = (int) DateUtils.DAY_IN_MILLIS;
        loadPlaylist(MAX_ENTRY_AGE_MILLISECS);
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
    super.onPause();
    saveListState();
    // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the activity
    // is kept across a configuration change.
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding.
    if (playlistExpandable && Audio369732_PlaylistManager.isSavingOrExpanding(this) == false) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding clears both flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Each receiver is unregistered and nulled, so no broadcast reaches this screen while it is
    // stopped and onStart can register fresh ones.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing titleView and seekBar forces fresh lookups later, and because progressUpdater tests
    // seekBar it stops rescheduling itself at its next tick.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Cancels any metadata fetch and stops the blink timer so neither touches views after
   * destruction.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinkTimer != null) blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Marks that the activity is being kept across a configuration change; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The track-info scroll offset is written only while that
   * dialog is showing, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Starts a manager expansion: an empty playlist shell carrying folder, modes and owner class is
   * put into the manager's shared slot, and the intent carries the four track resource ids, the
   * JSON file name and a request to save after expanding.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio369732_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.folder = "Audio369732/playlist_836796_647284_369732";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The shell must be in the shared slot before startService, since the manager receives only
    // resource ids and a file name in the intent.
    Audio369732_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369732_track_files);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369732_track_titles);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369732_track_descriptions);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369732_track_types);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369732_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
    // PlaylistManagerReceiver.
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist in the list, scrolls to the saved position, and then serves any
   * pending auto-play request once the service is bound.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created only once; later calls hand it the new playlist, so the row layout
    // and listeners stay the same.
    if (recyclerView.getAdapter() == null) {
      final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_audio369732);
      recyclerView.setAdapter(adapter);
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // listIndex comes from saveListState, written in onPause; a missing value scrolls to the top.
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play only happens when the service is bound; otherwise the request stays pending for
    // onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // A track is started only when the service is stopped, or paused on a different playlist,
        // so returning to the screen does not interrupt or restart current playback.
        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // autoPlayTrack is cleared whether or not a track was started, while a request with
        // neither flag set returns early and leaves startFirstTrack untouched.
        autoPlayTrack = -1;
      } else if (startFirstTrack) {
        final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      startFirstTrack = false;
    }
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    final String buttonName = buildEventName();
    final String screenName = getActivityTitleForAnalytics();

  }

  /**
   * Plays one track: the local playlist's current index is moved first, the adapter lookup
   * confirms the index has an item, then the playlist is handed to the service and a play action
   * carries the index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // A null adapter or an index with no item means nothing is sent to the service, although the
    // local current index has already been moved.
    final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing titleView makes updatePlaybackUi replace the title with the service's now-playing
      // text, because it does so only when titleView is null, nothing is shown, or the no-track
      // text is shown.
      titleView = null;
      // If the service is not bound, the same play intent is used to bind, and onServiceConnected
      // refreshes the UI when the connection arrives.
      if (serviceBound == false) {
        serviceBinding = true;
        bindService(intent, playerConnection, 1);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * A named preferences file for shuffle and repeat, separate from the activity-private
   * getPreferences file used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the indicator and the stored
   * preference, in that order; a null or empty message shows no toast.
   */
  private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so a following getRepeatMode already sees the new value.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, then updates the
   * indicator and stores it; choosing SEQUENTIAL only sets the mode and does not reorder either
   * list.
   */
  private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service's playlist is reshuffled only when its order differs from the freshly shuffled
    // local one, so when both already share one order the two lists stay in step.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        final boolean playlistShuffled = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
        if (playlistShuffled == false) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Returns the stored repeat mode, OFF when none is stored.
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences prefs = getPrefs();
    // valueOf throws IllegalArgumentException for an unknown name instead of returning null, so
    // the fallback chain below is reached only when getPrefs returns null.
    Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    // Falls back to the playlist's mode, then the service's, then OFF.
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

  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    // As in getRepeatMode, the stored name defaults to SEQUENTIAL and the fallback chain is
    // reached only when getPrefs returns null.
    Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
   * Stores the first fully visible row, plus the playlist's player state name and current index,
   * in the activity-private preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example with an empty list, and is stored as 0 so
      // the later scrollToPosition gets a valid index.
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            final int currentTrack = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentTrack);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Keeps the share action pinned to the toolbar when enabled and removes it otherwise, and keeps
   * the refresh item only for playlists that need it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled == true) {
      final MenuItem item = menu.findItem(R.id.share);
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
    // refreshItem is kept so the refresh animation can expand and collapse its action view; a
    // request made before the menu existed is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Each time the menu opens, the radio items are checked to match the stored shuffle and repeat
   * modes, so they follow changes made through the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        final MenuItem shuffleModeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        // The switch maps each RepeatMode to its menu item; the initial value keeps
        // repeat_mode_off checked for any case not listed.
        switch (mode) {
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
        }
        final MenuItem repeatModeItem = repeatSubmenu.findItem(repeatItemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean result = false;
    switch (menuItem.getItemId()) {
      // Shows a fixed toast rather than moving the list.
      case R.id.goto_current_track: {
        result = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh: {
        result = true;
        saveListState();
        expandPlaylist();
        final String buttonName = buildEventName();
        final String screenName = getActivityTitleForAnalytics();

        break;
      }
      // The repeat items are handled here only when a playlist exists; otherwise result stays
      // false and the item goes to the base class.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          result = true;
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          result = true;
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          result = true;
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      }
      // result stays false after applying the shuffle mode, so the base class's
      // onOptionsItemSelected also receives these items.
      case R.id.shuffle_mode_on: {
        result = false;
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        result = false;
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.stop: {
        result = true;
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // Share text is built from the service's now-playing text plus a shareable URI, or from the
      // local current item, or falls back to the app name. Example: now playing "Song" with a
      // shareable URI u gives listening_to("Song") + " " + u.
      case R.id.share: {
        result = true;
        String shareText = "";
        // The no-track placeholder is not shared as a title, but the current item's URI can still
        // be appended.
        if (audioService != null && audioService.hasTrack()) {
          final String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && nowPlayingText.equals(getString(R.string.no_track)) == false) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          final AudioItem item = audioService.getCurrentItem();
          if (item != null && item.hasShareableUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppStyle.getAppName(this, accentColor));
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      }
    }
    if (result == false) {
      result = super.onOptionsItemSelected(menuItem);
    }
    return result;
  }

  /**
   * The test used throughout to decide whether the service's state belongs to this screen: both
   * must exist and the service's playlist must be the same as this one.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Builds a track's context menu with the track index as every item's id and the group id as the
   * action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Nothing is added for an
   * invalid index.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      final AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices reporting a phone radio.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dispatches on group id with the item id as track index; an id of -1 and unknown groups go to
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean result = false;
    final int trackIndex = menuItem.getItemId();
    if (trackIndex != -1) {
      result = true;
      switch (menuItem.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            // Without write-settings access the request goes through the system settings screen
            // first, and onActivityResult resumes it with the stored request code and track.
            if (canWriteSettings()) {
              requestSaveTrack(1, trackIndex);
            } else {
              requestWriteSettings(1, trackIndex);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestSaveTrack(2, trackIndex);
            } else {
              requestWriteSettings(2, trackIndex);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestSaveTrack(3, trackIndex);
            } else {
              requestWriteSettings(3, trackIndex);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppStyle.getAppName(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog starts the metadata fetch
        // for pendingItem.
        case 6:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              item.type.isLiveStream();
              pendingItem = item;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Download-then-play: a play intent for this track, carrying the playlist id, manager
        // prefix, title and a PendingIntent to reload the playlist JSON, is wrapped in a
        // PendingIntent that the cache service fires after downloading. Cacheable, non-live items
        // only.
        case 11: {
          if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from IdGenerator so it does not match
              // and replace an earlier one with an equal intent.
              final int playRequestCode = IdGenerator.next();
              final Playlist playlist = this.playlist;
              final String trackTitle = item.title;
              final Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369732_PlaylistManager.getActionPrefix());
              if (trackTitle != null && trackTitle.isEmpty() == false) {
                playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", trackTitle);
              }
              final Intent onSaveIntent = Audio369732_PlaylistManager.createLoadIntent(this, "Audio369732_playlist.json");
              final int SAVE_INTENT_REQUEST_CODE = IdGenerator.next();
              final PendingIntent savePendingIntent = PendingIntent.getService(this, SAVE_INTENT_REQUEST_CODE, onSaveIntent, 0);
              playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", savePendingIntent);
              final PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise the same request goes out as
                // a DOWNLOAD intent with the autoplay flag and the play PendingIntent.
                if (cacheService != null) {
                  cacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                } else {
                  final Context context = getApplicationContext();
                  final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                final String buttonName = buildEventName();
                final String screenName = getActivityTitleForAnalytics();

              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        // Download only, with the same cacheable, non-live test and the same bound-or-intent split
        // as above.
        case 12: {
          if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item.uri);
              } else {
                final Context context = getApplicationContext();
                final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        // Cancelling a download needs a bound cache service; there is no intent route here.
        case 13: {
          if (playlist != null && cacheService != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;
        }
        case 14: {
          playTrack(trackIndex);
          final String buttonName = buildEventName();
          final String screenName = getActivityTitleForAnalytics();

          break;
        }
        case 15: {
          playTrack(trackIndex);
          final String buttonName = buildEventName();
          final String screenName = getActivityTitleForAnalytics();

          break;
        }
        // Pause and stop act only when the service is playing this playlist and the chosen row is
        // its current track.
        case 16: {
          final boolean playlistSelected = audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
          if (playlistSelected && this.playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: {
          final boolean playlistSelected = audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
          if (playlistSelected && this.playlist.isCurrentIndex(trackIndex)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // Resets a track's saved progress to 0: the current track of this playlist is also seeked
        // to 0, while any other track only has its cache progress reset, which needs a bound cache
        // service.
        case 18: {
          if (audioService != null && this.playlist != null) {
            final boolean playlistSelected = this.playlist.isSameAs(audioService.getPlaylist());
            boolean changed = false;
            if (playlistSelected && this.playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
              changed = true;
            }
            // Rows are redrawn only if a progress value was actually reset.
            if (changed) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes a track's cached file through the bound service or a DELETE intent.
        case 19: {
          if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              if (cacheService != null) {
                cacheService.deleteCached(item.uri);
              } else {
                final Context context = getApplicationContext();
                final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default:
          result = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }

  /**
   * Runs a sound request once storage permission is held, or asks for it first. The request is
   * stored before any prompt so the dialog callbacks and onRequestPermissionsResult can find it.
   */
  private void requestSaveTrack(int menuId, int trackIndex) {
    pendingRequestCode = menuId;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the explanation dialog comes first and its OK button makes the
      // system request using the stored code; any other outcome clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Audio369732.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // Without a rationale the system prompt opens at once, using the menu id as request code,
        // which onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
      }
    } else {
      // Permission already held: the menu id maps to the RingtoneManager type and the pending
      // request is cleared because nothing will resume it.
      switch (menuId) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener; callers tell them apart by the which argument, and dismissing
   * without a button goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    final android.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * The request code is the menu id from requestSaveTrack (1, 2 or 3); any other code goes to the
   * base class. The pending request is cleared after every result, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // An empty grantResults array, which an interrupted request yields, is treated as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need and, on OK, opens the system write-settings screen for this package with
   * request code 50; onActivityResult checks for that code.
   */
  private void requestWriteSettings(int menuId, int trackIndex) {
    pendingRequestCode = menuId;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Below Android M there is no separate write-settings permission, so access is assumed.
   */
  private boolean canWriteSettings() {
    final boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Track whose info dialog is being prepared; it is saved as a parcel so a recreated screen knows
   * a fetch was pending.
   */
  AudioItem pendingItem;

  /**
   * True when the URI is non-null and differs from lastHtml. Example: with lastHtml null, any
   * non-null URI gives true.
   */
  private boolean hasNewHtml(String trackUrl) {
    return trackUrl != null && trackUrl.equals(lastHtml) == false;
  }

  // Keeps the cache entries' flags and states in line with the playlist and the current playback.
  final class PlaylistCacheTask extends AsyncTask {

    /**
     * Must be assigned before execute, since doInBackground reads its fields without a null check.
     */
    Audio369732 activity;

    /**
     * Walks every playlist track and fixes its cache entry; with a bound player service it also
     * marks the playing track's entry. Returns a Boolean that tells onPostExecute whether rows
     * need redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      // Needs both a playlist and a cache service; otherwise false is returned and the list is not
      // refreshed.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean cachingEnabled = CacheSettings.isCacheEnabled();
        final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() is the comparison item, and the
          // current-item result is only used together with playingPlaylist, which is false then.
          final AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int numTracks = activity.playlist.size();
          // The labelled block lets a cancellation break out of the whole loop at the next track.
          M:
          {
            for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex) {
              if (isCancelled()) {
                break M;
              }
              final AudioItem item = activity.playlist.getItem(trackIndex);
              if (item == null) {
                continue;
              }
              final String fromUri = item.uri;
              final boolean currentItem = item.isSameAs(playingItem);
              if (activity.cacheService.hasEntry(fromUri)) {
                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                // A cached flag is cleared when its file is missing or caching is off; a
                // DOWNLOADED entry without the flag gets it if the file exists and drops to NONE
                // if not. Example: with caching disabled, every flagged entry is unflagged.
                if (cacheItem.cached) {
                  final boolean fileExists = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                  if (fileExists == false) {
                    activity.cacheService.setFlag(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean fileExists = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                  if (fileExists) {
                    activity.cacheService.setFlag(fromUri, true);
                  } else {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                final CacheItem.CacheState cacheItemState = cacheItem.state;
                // With prefetch on, queued cacheable non-live tracks start downloading.
                if (prefetchEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (cacheItemState == CacheItem.CacheState.PLAYING
                        || cacheItemState == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING entry that is not the track now playing from this
                  // playlist is set to STOPPED.
                  if (playingPlaylist == false || currentItem == false) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state it is left alone and changed is not set.
              if (playingPlaylist && currentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the file flags are reconciled; entries whose flag and
          // file agree, or that are neither flagged nor DOWNLOADED, skip the changed mark through
          // continue.
          final int numTracks = activity.playlist.size();
          M:
          {
            for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex) {
              if (isCancelled()) {
                break M;
              }
              final AudioItem item = activity.playlist.getItem(trackIndex);
              if (item != null) {
                final String uri = item.uri;
                if (activity.cacheService.hasEntry(uri)) {
                  final CacheItem cacheItem = activity.cacheService.getItem(uri);
                  boolean fileExists = false;
                  if (cacheItem.cached) {
                    fileExists = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                    if (fileExists == false) {
                      activity.cacheService.setFlag(uri, false);
                    } else {
                      continue;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    fileExists = cachingEnabled && isCachedFile(activity, cacheItem.fileName);
                    if (fileExists) {
                      activity.cacheService.setFlag(uri, true);
                    } else {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                  } else {
                    continue;
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // Boxed because the untyped AsyncTask passes results as Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changedObj = (Boolean) result;
      // Rows are redrawn only for a finished, not cancelled task that changed at least one entry.
      if (isCancelled() == false && changedObj) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Track-info dialog contents, filled by loadTrackInfo, shown by onPrepareDialog and carried
   * across recreation in the saved state.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  /**
   * If the refresh menu item does not exist yet, only the request is recorded, and
   * onCreateOptionsMenu starts the animation later.
   */
  void startRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.expandActionView();
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Also clears any recorded request, so a menu created later does not start a stale animation.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the seek bar, time labels, title and play/pause buttons from the service when it is
   * playing this playlist; otherwise resets them to the stopped, no-track state and redraws the
   * list.
   */
  private void updatePlaybackUi() {
    // Looked up on every call because onStop nulls the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar's range is the service's duration, so progress and position share the
          // service's units.
          final int maxSeekPosition = audioService.getDuration();
          seekBar.setMax(maxSeekPosition);
          // The title is overwritten only when the view has not been looked up, nothing is stored,
          // or the no-track text is shown, so an error message from the ERROR broadcast stays
          // visible.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int seekPosition = audioService.getPosition();
          // A position of -1 means none is known, shown as 0 and 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // progressUpdater keeps the bar moving from here while playback continues.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only drags by the user seek, and only when the service is still on this playlist; the
        // label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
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
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Shown whenever the service is unbound or on another playlist: disabled bar at 0, play
        // button, zeroed times, no-track title and no blinking.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the manager to read the saved playlist JSON, passing the age limit; the reply comes as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(final long maxEntryAgeMillisecs) {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.action.LOAD", null, this,
            Audio369732_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369732_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxEntryAgeMillisecs);
    startService(intent);
  }

  /**
   * Publishes the current playlist in the manager's shared slot before starting the save, since
   * the intent carries only the file name.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.action.SAVE", null, this,
            Audio369732_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369732_playlist.json");
    Audio369732_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Playing counts only when the service is on this playlist; exactly one of play and pause is
    // visible. Example: the service playing another playlist leaves the play button showing.
    playing = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL and any unlisted mode use the shuffle icon in secondaryColor; SHUFFLE keeps the
   * current drawable and tints it primaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor, and
   * ALL_TRACKS the repeat icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          // The final tint is primaryColor, because this call replaces the filter set on the line
          // before.
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Created once with empty text; each call sets the new message on the same Toast.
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
   * The total and current time views are looked up lazily and cached in fields; a missing view
   * makes the call a no-op.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTrackTitle(String title) {
    // Stored before the view lookup so the text is saved, restored and compared even when the
    // title view is absent.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Does nothing unless both the timer and the time view exist; otherwise it forces the label
   * visible so a stopped blink never leaves it hidden.
   */
  void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  boolean showingTrackInfo;
  private View trackInfoView;
  private int lastRotation = -1;

  /**
   * Builds the share text for an item: the title followed by album, artist and year in
   * parentheses, then a shareable URI, all wrapped in the listening_to string. Example: title
   * "Song", album "A", no artist, year "Y" gives "Song (A, Y)".
   */
  private String buildNowPlayingText(final AudioItem item) {
    String trackName = "";
    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        final String album = item.album;
        final String artist = item.artist;
        final String program = item.year;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasProgram = program != null && program.length() > 0;
        String about = "";
        // Parts are joined with ", " in album, artist, year order, and the parentheses appear only
        // if at least one part is non-empty.
        if (hasAlbum || hasArtist || hasProgram) {
          about += "(";
          if (hasAlbum) {
            about += album;
            if (hasArtist) {
              about += ", " + artist;
            }
            if (hasProgram) {
              about += ", " + program;
            }
          } else if (hasArtist) {
            about += artist;
            if (hasProgram) {
              about += ", " + program;
            }
          } else if (hasProgram) {
            about += program;
          }
          about += ")";
        }
        trackName = title;
        if (about.length() > 0) {
          trackName += " " + about;
        }
        if (item.hasShareableUri() == true) {
          if (trackName.length() > 0) {
            trackName += " ";
          }
          trackName += item.uri;
        }
      } else {
        // An item without a title is described by its URI alone; a null item leaves the text empty
        // before wrapping.
        final String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Handles the control buttons. Play hands the whole playlist to the service with the local
   * current index, or 0 without a playlist; pause and stop forward their action; previous and next
   * go through the service only while it plays this playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The local playlist's index decides which track plays, so previous and next presses
          // made while stopped pick the starting track.
          final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
          startService(intent);
          final String buttonName = buildEventName();
          final String screenName = getActivityTitleForAnalytics();

          return;
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      } else if (viewId == R.id.prev) {
        // Previous and next go through the service while it plays this playlist; otherwise they
        // only move the local index and redraw the rows without starting playback.
        if (isPlayingPlaylist()) {
          final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between the two shuffle modes with a confirming toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        final Playlist.RepeatMode mode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        switch (mode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Mirrors service broadcasts into the controls; every broadcast is ignored unless the service is
   * playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean playingPlaylist = isPlayingPlaylist();
      if (playingPlaylist == false) {
        return;
      }
      if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
        final String stateValue = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
        intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum constant name, so a name not in PlaybackState makes valueOf
        // throw.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          // Playing runs a full refresh, which also restarts progressUpdater, and stops blinking.
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          // Paused shows the play button and starts blinking the time label.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          }
          // The seek bar is looked up again if onStop cleared it, and a real title is blanked
          // while the no-track text is kept.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitle("");
            }
            break;
          }
          // Preparing already shows the pause button and zeroes the position while the service
          // loads the track.
          case Preparing: {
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
          }
        }
        // Each state change redraws the rows so their per-track state follows the service.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only while the seek bar is known.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        return;
      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string; while the service is stopped, a real title is
        // replaced with an empty one instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          final AudioService.PlaybackState audioState = audioService.getState();
          if (audioState == AudioService.PlaybackState.Stopped) {
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
        return;
      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title slot, where updatePlaybackUi leaves them until the
        // no-track text returns.
        final String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the manager's results: a loaded or expanded playlist replaces this one, a missing save
   * triggers expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the playlist held before the swap: true when the service is bound and
        // either holds no playlist or the same one. It stays false when the service is unbound, so
        // the setPlaylist call below never runs on a null service.
        boolean currentTrackPlaying = audioService != null;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          currentTrackPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        // The stored modes are read before the swap and stamped onto the new playlist so a reload
        // does not reset shuffle or repeat.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio369732_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Transfers the service's current track and player state to the new playlist before the
          // list shows it.
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A freshly loaded playlist is saved again through the manager.
          savePlaylist();
          if (currentTrackPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist()) {
            final AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is rebuilt from resources.
        expandPlaylist();
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handoff as a load, without the save, since expandPlaylist already asked the manager
        // to save after expanding.
        boolean currentTrackPlaying = audioService != null;
        if (audioService != null) {
          final Playlist servicePlaylist = audioService.getPlaylist();
          currentTrackPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio369732_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (currentTrackPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The animation stops even when the shared slot held no playlist.
        stopRefreshAnimation();
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusExtra = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          // The status arrives as an enum constant name; only an expansion error needs a UI change
          // here.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_LOADING: {
              break;
            }
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
          }
        }
      }
    }
  }

  // Carries the current track and player state over from the service's playlist to the new one.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a bound service or a new playlist nothing happens; with a service holding no
    // playlist, the new one is handed over directly.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // Callers have already assigned playlist to newPlaylist, so this compares the service's
        // playlist with the new one; an equal list skips the index search.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing an unrelated playlist is left untouched and gets nothing handed
          // over.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it still points at the service's current item;
          // otherwise the item is searched in the new list, first as an item and then by URI.
          // Example: index 3 while the current item sits at 5 in the new list gives 5.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // A track that cannot be found (-1) leaves the new playlist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * True only with a bound cache service and a non-empty file name whose path, as given by the
   * cache service, exists on disk.
   */
  static boolean isCachedFile(Audio369732 activity, String md5) {
    return activity.cacheService != null && md5 != null && md5.length() > 0
            && new File(activity.cacheService.getPath(md5)).exists();
  }

  /**
   * Compared by hasNewHtml to decide whether a live stream's info must be fetched; it is restored
   * from and written to the saved state.
   */
  volatile String lastHtml;

  /**
   * The running metadata fetch, cancelled by the progress dialog's cancel and in onDestroy.
   */
  TrackInfoTask pendingTask;

  void loadTrackInfo(final AudioItem item, final StreamInfo info) {
    // Used where no file tags are available, so the artist, album and year lines stay empty.
    loadTrackInfo(item, info, null);
  }

  // tags are the file's own, from an asset or remote file; null for a stream or unread tags
  void loadTrackInfo(final AudioItem item, final StreamInfo info, final TrackInfo tags) {
    // Clearing the pending fields first marks the fetch as done, so onDestroy and the dialog
    // cancel have nothing left to cancel.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // The UI work is posted to handler so it runs on the thread that created the activity.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_PROGRESS);
          // StreamInfo.empty() stands for no stream data, giving only the item title and no stream
          // block.
          if (info != null && info != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // Example: item title "Radio" with song "Tune" gives "Radio", two line separators,
              // then "Tune".
              trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackTitle = item.title;
            }
            // The stream block has one line each for online status, current and unique listeners,
            // peak listeners, max listeners and bitrate; a status of 0 reads as offline.
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackTitle = item.title;
            trackShoutcast = "";
          }
          trackArtist = tags != null ? tags.artist : "";
          trackAlbum = tags != null ? tags.album : "";
          trackYear = tags != null ? tags.year : "";
          trackDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // onPrepareDialog fills the track-info view from the fields set above.
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
   * them.
   */
  static final int DIALOG_TRACK_INFO = 2;

  static final int DIALOG_PROGRESS = 3;

  /**
   * Creates the progress and track-info dialogs once; onPrepareDialog fills them each time they
   * are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_PROGRESS: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running fetch and clears the pending item; with
        // no task running it does nothing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;
      }
      case DIALOG_TRACK_INFO: {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this)
                .setCancelable(true)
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
                })
                .create();
        dialog = alertDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section of the track-info dialog (artist, album, year, stream and description) shows
    // its heading, divider and text only when its value is non-empty and hides all three
    // otherwise.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if (trackTitle != null && trackTitle.length() > 0) {
            titleView.setText(trackTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionDextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionDextView != null) {
            descriptionDextView.setText(trackDescription);
            descriptionDextView.setVisibility(View.VISIBLE);
            // The saved scroll offset is restored after layout through post, and only when a
            // description is shown.
            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionDextView != null) {
            descriptionDextView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Starts the fetch for pendingItem: live streams get stream info, asset tracks get tag
      // metadata from the asset file, and other tracks get remote metadata; every listener ends in
      // loadTrackInfo or a toast.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream URI that matches lastHtml skips the fetch and opens the dialog with empty
          // stream info.
          if (hasNewHtml(item.uri)) {
            pendingItem = item;
            final FutureTaskListener listener = new FutureTaskListener() {
              @Override
              public final void onFutureTaskSuccess(Object result) {
                final StreamInfo streamInfo = (StreamInfo) result;
                loadTrackInfo(item, streamInfo);
              }

              @Override
              public final void onFutureTaskFailure(Exception e) {
                loadTrackInfo(item, StreamInfo.empty());
              }

              @Override
              public final void onFutureTaskCancelled() {
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_PROGRESS);
                      Toast.makeText(Audio369732.this,
                              getString(R.string.error_unable_to_get_track_info, item.title),
                              Toast.LENGTH_LONG).show();
                      pendingTask = null;
                      pendingItem = null;
                    }
                  });
                }
              }
            };
            final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
            pendingTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          } else {
            loadTrackInfo(item, StreamInfo.empty());
          }
          return;
        }
        // Non-live tracks read file tags; a failure still opens the dialog, only without tags.
        pendingItem = item;
        final FutureTaskListener listener = new FutureTaskListener() {
          @Override
          public final void onFutureTaskSuccess(Object result) {
            loadTrackInfo(item, StreamInfo.empty(), (TrackInfo) result);
          }

          @Override
          public final void onFutureTaskFailure(Exception e) {
            loadTrackInfo(item, StreamInfo.empty());
          }

          @Override
          public final void onFutureTaskCancelled() {
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_PROGRESS);
                  Toast.makeText(Audio369732.this,
                          getString(R.string.error_unable_to_get_track_info, item.title),
                          Toast.LENGTH_LONG).show();
                }
              });
              pendingTask = null;
              pendingItem = null;
            }
          }
        };
        if (item.isAsset()) {
          final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          pendingTask = assetTask;
          try {
            // Asset paths are prefixed with the playlist folder. Example: folder "F" and URI
            // "a.mp3" open "F/a.mp3"; a null or empty folder leaves the URI alone.
            String assetUrl = item.uri;
            final String assetFolder = playlist != null ? playlist.folder : null;
            if (assetFolder != null && "".equals(assetFolder) == false) {
              assetUrl = assetFolder + "/" + assetUrl;
            }
            AssetFileDescriptor afd = getAssets().openFd(assetUrl);
            final AssetFileDescriptor[] afds = new AssetFileDescriptor[] { afd };
            assetTask.execute(afds);
          } catch (IOException e) {
            // An asset that cannot be opened clears the pending fetch and replaces the progress
            // dialog with an error toast.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_PROGRESS);
                  Toast.makeText(Audio369732.this,
                          getString(R.string.error_unable_to_get_track_info, item.title),
                          Toast.LENGTH_LONG).show();
                }
              });
            }
          }
        } else {
          final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
          pendingTask = remoteTask;
          remoteTask.execute(new String[] { item.uri });
        }
      } else if (handler != null) {
        // Showing the progress dialog with no pending item only removes it again with an
        // invalid-info toast.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_PROGRESS);
            Toast.makeText(Audio369732.this, R.string.error_invalid_track_info, Toast.LENGTH_LONG)
                    .show();
          }
        });
      }
    }
  }

  /**
   * Request code 50 comes from requestWriteSettings; if access is now granted, the stored sound
   * request resumes through requestSaveTrack, which may still ask for storage permission, and
   * otherwise it is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestSaveTrack(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager is treated as having a phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks external storage, the track index, live streams and, for ringtones, a phone radio, then
   * asks SetRingtoneService to install the track as the given sound type; each failed check shows
   * its own toast.
   */
  private void setAsSound(int trackIndex, int soundContext) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) == false) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              soundTypeName(soundContext)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        // An out-of-range index is treated like a missing item.
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(soundContext)),
                    Toast.LENGTH_LONG).show();
          } else if (hasPhoneService() == false &&
                  soundContext == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            // The folder is sent with the item so the service can locate asset tracks the same way
            // onPrepareDialog does.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", soundContext);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; every caller passes one of the
   * three listed types, and any other value throws.
   */
  private String soundTypeName(int soundContext) {
    final String soundType;
    switch (soundContext) {
      case RingtoneManager.TYPE_RINGTONE:
        soundType = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundType = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundType = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundContext);
    }
    return soundType;
  }

}
