/*
 * Shows an audio playlist in a RecyclerView, drives a bound AudioService for playback, and keeps
 * the control bar (play/pause, seek bar, time labels, shuffle and repeat indicators) in step with
 * the service's local broadcasts. The playlist is either built at once from resource arrays or,
 * when expandable, loaded, expanded and saved through Audio369728_PlaylistManager, whose results
 * come back as broadcasts to PlaylistManagerReceiver. The call order matters: onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Shuffle and repeat choices persist in shared preferences and are pushed to both the local
 * and the service playlist. A per-track context menu leads to track info dialogs, setting sounds
 * behind permission prompts, sharing and cache actions.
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
 * Serves as click listener for the control buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why updatePlaylistView passes this three times.
 */
public class Audio369728 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean debug = true;
  /**
   * Static, so one checker is shared by every instance; isParentReachable passes this activity
   * with the fixed key "material".
   */
  private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio369728_activity_title);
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
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Setup order matters: the control buttons are looked up only after the stub is inflated, and
   * saved state is restored before the playlist branch because showingTrackInfo and pendingItem
   * decide the load age. The playlist is then either built from resources at once or requested
   * from Audio369728_PlaylistManager, whose answer arrives later through PlaylistManagerReceiver
   * once onStart has registered it.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio369728_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // setInflatedId(-1), which is View.NO_ID, lets the inflated root keep the id from its own
      // layout instead of taking the stub's id; if inflation yields nothing the stub is hidden.
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // The fields may already hold buttons, in which case they are reused; updatePlayPauseButtons
    // does the same lazy lookup later.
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

    // Prev, next, shuffle and repeat are not kept in fields; each just routes taps to onClick,
    // which tells them apart by view id.
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter contents change,
    // which happens on every notifyDataSetChanged in this class.
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // -1 marks sourceId as not yet resolved; the resolved value is later passed to
    // AppStyle.getAppName when building share text.
    if (sourceId == -1) {
      sourceId = AppStyle.getSourceId(this);
    }

    // The keys read here are exactly those written in onSaveInstanceState; the scroll key falls
    // back to 0 because it is only written while the info dialog is showing.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Reapplying the saved text puts the last now-playing or error message back into the title
      // view before the service reconnects.
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // -1 means no auto-play request; a value of 0 or more is consumed by whichever of
      // updatePlaylistView or onServiceConnected first sees both a playlist and a bound service,
      // then reset to -1.
      autoPlayTrackValue = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingPlaylistRefresh = false;

    // A new load or build starts only when the manager is idle; if it is already loading or
    // expanding, its result broadcast delivers the playlist instead.
    if (!Audio369728_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio369728_track_types, R.array.Audio369728_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS to the manager;
        // when a track-info dialog or a pending metadata request is being restored, 0 is sent
        // instead.
        long maxAge = 24 * 60 * 60 * 1000;
        if (showingTrackInfo || pendingItem != null) {
          maxAge = 0;
        }

        loadPlaylist(maxAge);
      } else {
        // Non-expandable path: the playlist is assembled synchronously from the four parallel
        // resource arrays (files, titles, descriptions, types), takes the stored shuffle and
        // repeat modes, and is shown at once without any manager round trip.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio369728/playlist_836796_647284_369728";
        final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio369728_track_files,
                R.array.Audio369728_track_titles, R.array.Audio369728_track_descriptions, R.array.Audio369728_track_types);
        trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();

        updatePlaylistView();
      }
    } else {
      // With a saved bundle the expandable flags were already restored above; only a fresh launch
      // has to work them out again while the manager is busy.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio369728_track_types, R.array.Audio369728_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio369728_PlaylistManager.isExpanding(this)) {
        // If the menu does not exist yet, startRefreshProgress only sets startProgressWhenReady,
        // and onCreateOptionsMenu starts the spinner later.
        startRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotationValue = display.getRotation();
    }

    // -1 asks applyControlColors to take the foreground colour from the toolbar theme;
    // onToolbarSwatchReady later calls it again with the content colour.
    applyControlColors(-1);
  }

  /**
   * Computes normalColor for active controls and text, and tintColor, an inactive variant, for
   * shuffle and repeat while they are off. A toolbarColor of -1 means use the toolbar theme; if
   * that theme attribute resolves to 0, normalColor keeps its previous value.
   * updateShuffleIndicator and updateRepeatIndicator read both fields, so this must have run
   * before them.
   */
  private void applyControlColors(int toolbarColor) {
    if (toolbarColor == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      normalColor = toolbarColor;
    }
    tintColor = normalColor;

    // tintColor starts equal to normalColor and is only replaced when a toolbar theme exists, so
    // without one the off-state indicators look the same as active ones.
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start in the inactive tint; the indicator methods switch them to
    // normalColor when their mode is on.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalColor);
    }
  }

  /**
   * A swatchColor of -1 leaves the controls background unchanged; contentColor is forwarded as is,
   * so a -1 there also falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int contentColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.swatchColor);
      }
    }

    applyControlColors(contentColor);
  }

  /**
   * Lower-casing "Audio" gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Assigned in onCreate; all three receivers below are registered on it, so they only hear
   * broadcasts sent through LocalBroadcastManager inside this app process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Each receiver field is non-null exactly while registered, from onStart until onStop sets it
   * back to null, which keeps a receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Binding and receiver registration happen here and are undone in onStop, so the screen only
   * reacts to service and playlist-manager events while it is started.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindPending blocks a second bindService while the first connection is still on its way;
    // onServiceConnected then sets serviceBound.
    if ((!serviceBound) && (!bindPending)) {
      bindPending = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the player type extra is fixed
      // at 0 here, as in the other play intents.
      final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Playback state, now-playing text, position, track change and error broadcasts all go to
    // AudioServiceReceiver.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      // Results of SetRingtoneService, which setAsRingtone starts.
      final IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      // Outcomes of the LOAD, EXPAND and SAVE requests sent to Audio369728_PlaylistManager; the
      // action names carry this screen's prefix, so only that manager's events match.
      final IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the connection arrives; with audioService still null the controls are shown
    // disabled with the no_track text when the seek bar exists, then refreshed again in
    // onServiceConnected.
    updatePlayerControls();
  }

  /**
   * Returning from the background re-syncs an expandable playlist: EXPANDED status triggers a
   * fresh expand, SAVED triggers a load with a one-day limit (86400000 ms = 24 * 60 * 60 * 1000,
   * as in onCreate); other statuses leave the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();

      final PlaylistStatus playlistStatus = Audio369728_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The scroll position and player state are written on every pause so updatePlaylistView can
   * restore the position next time. retainedInstance is cleared here and set again only by
   * onRetainCustomNonConfigurationInstance during a configuration change.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListState();

    retainedInstance = false;
  }

  /**
   * Loads the deferred ad into the same container used in onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout);
  }

  /**
   * Teardown mirrors onStart. An expandable playlist is saved only when the manager is neither
   * saving, loading nor expanding, so a save never overlaps a request that would replace the
   * playlist.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio369728_PlaylistManager.isSavingOrExpanding(this)
              && !Audio369728_PlaylistManager.isLoadingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Stops any running CacheSyncTask; its loop also checks isCancelled before each item.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds only if the connection was established; bindPending is cleared together with
    // serviceBound so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views makes setStatusText and resetSeekBar look them up again after the
    // next start.
    titleView = null;
    seekBar = null;

    // Collapses the refresh spinner and clears any deferred start request.
    stopRefreshProgress();
  }

  /**
   * Cancels any in-flight metadata fetch, clears pendingItem, drops the service reference and
   * stops the blink timer before the base teardown.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;

    audioService = null;

    if (blinkTask != null) blinkTask.stop();
    super.onDestroy();
  }

  /**
   * Marks that the instance is being kept for a configuration change; onPause resets the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate. The scroll offset is taken from the live
   * dialog only while it is showing; otherwise the key is absent and onCreate falls back to 0, and
   * pendingItem is written only while a fetch is under way.
   */
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * True while the track info dialog (id 2) is open; set by the code that shows it and cleared by
   * its OK button or cancel. onCreate uses it to request a playlist load with age 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * Text shown by dialog 2. onPrepareDialog copies each field into its row, and a null or empty
   * value hides that row's heading, divider and text.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view; reset to 0 for each newly fetched
   * track and restored after a recreation.
   */
  int trackInfoScrollY;

  /**
   * Item whose details are being fetched for the progress dialog (id 3); set before showDialog(3)
   * and cleared when the fetch finishes or is cancelled.
   */
  AudioItem pendingItem;

  /**
   * The fetch currently running, kept so cancelling the progress dialog or destroying the screen
   * can cancel it. lastBadHtml is saved and restored with instance state, and isNewTrackInfo
   * treats a uri equal to it as not new.
   */
  TrackInfoTask metadataTask;
  volatile String lastBadHtml;

  /**
   * True when the playlist comes from Audio369728_PlaylistManager rather than being built
   * directly; it decides save-on-stop, reload-on-restart and whether the refresh menu item exists.
   */
  private boolean playlistExpandable;
  private boolean pendingPlaylistRefresh;

  private boolean retainedInstance;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh action, present only when needRefreshAction is true and the menu exists;
   * startProgressWhenReady remembers a spinner request made before that.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * -1 until onCreate resolves it through AppStyle.getSourceId.
   */
  int sourceId = -1;

  /**
   * Request code (1 ringtone, 2 notification sound, 3 alarm) and track position held while a
   * permission prompt or the system write-settings screen is open; -1 in both means nothing is
   * pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionAction = -1;

  private MetadataLoader cacheMonitor;

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A playlist built with only
   * the folder, modes and owner name (no addTracks call) is set as the manager's current playlist
   * first; the EXPAND intent then carries the resource ids, the file name and a save-after flag.
   * The outcome returns as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the
   * spinner started here.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio369728_PlaylistManager.class);

    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio369728/playlist_836796_647284_369728";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio369728_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369728_track_files);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369728_track_titles);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369728_track_descriptions);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369728_track_types);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369728_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshProgress();
  }

  /**
   * Shows the current playlist and may start auto-play. The adapter is created once and afterwards
   * only given the new playlist; then the list scrolls to the position saved by saveListState, or
   * 0 if none. A null playlistView makes the whole call a no-op.
   */
  private void updatePlaylistView() {
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_audio369728));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play needs both a playlist and a bound service; if either is missing the request is
    // left for onServiceConnected.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrackValue >= 0) {
        final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on a different playlist, so a track
        // already playing or paused from this same list is not restarted; the request is consumed
        // either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrackValue);
        }
        autoPlayTrackValue = -1;
        pendingPlaylistRefresh = false;
      } else if (pendingPlaylistRefresh) {
        final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
        pendingPlaylistRefresh = false;
      }
    }
  }

    /*
     * Methods for the PlaylistAdapter.OnItemClickListener interface.
     */

  @Override
  public final void onItemClick(final int position) {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; otherwise the tapped
    // row is played.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Plays the track at position. The local current index is set first, then the item is fetched
   * through the adapter; a missing adapter or item stops here with the index already moved. With a
   * service, the playlist is handed over with start position 0 and auto-play off, and a play
   * intent carries TRACK_INDEX. If not yet bound, the same intent is used to bind and
   * onServiceConnected refreshes the controls; otherwise they are refreshed now.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing titleView makes the next setStatusText look up the title view again.
      titleView = null;

      if (!serviceBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerControls();
      }
    }
  }

    /*
     * Shuffle and repeat mode-related methods
     */

  private SharedPreferences getAudioPreferences() {
    // Shuffle and repeat modes live in this named file; the per-activity getPreferences file holds
    // only the scroll position and player state written by saveListState.
    return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the repeat mode to the service, the local playlist and the indicator, then stores its
   * enum name; commit writes synchronously, so a getRepeatMode call right after sees the new
   * value. A null or empty toastMessage shows nothing, as with the options menu calls.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * The local playlist is shuffled first. The service's playlist also takes the mode but is only
   * shuffled when there is no local playlist or hasSameOrder reports that its order differs from
   * the local one. Switching to SEQUENTIAL only changes the mode field; no reordering call is made
   * here.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
        audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * The stored name defaults to OFF. Enum.valueOf never returns null (it throws
   * IllegalArgumentException for an unknown name), so the fallbacks below run only when
   * getAudioPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Records the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION, e.g.
   * an empty list), for updatePlaylistView to scroll back to. With a playlist it also stores the
   * player state name and current index. Nothing is saved without a layout manager.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

    /*
     * Methods for the ActionBar menu.
     */

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The share action is forced into the toolbar when enabled, otherwise removed. The refresh
    // item is kept only when needRefreshAction is set, and a spinner requested before the menu
    // existed is started now that refreshItem is known.
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload receives the inflater and menu together with false.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      final SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      final SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int itemId;
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          default:
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = false;

    switch (item.getItemId()) {
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        processed = true;
        break;

      case R.id.share: {
        // Share text, in order of preference: the service's now-playing text wrapped in
        // listening_to (the no_track placeholder is skipped) followed by the item's shareable uri;
        // else the local current item through formatNowPlaying; else listening_to with the app
        // name. Example: text "Song A" and shareable uri U give listening_to("Song A") + " " + U.
        String nowPlaying = "";

        if ((audioService != null) && audioService.hasTrack()) {
          final String nowPlayingText = audioService.getNowPlayingText();
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                  (!nowPlayingText.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }

          final AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.hasShareableUri()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          nowPlaying = formatNowPlaying(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppStyle.getAppName(this, sourceId));
        }

        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(sendIntent);

        processed = true;
        break;
      }

      case R.id.refresh:
        // The scroll position is saved before expanding, so updatePlaylistView can put the list
        // back where it was when the new playlist arrives.
        saveListState();

        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        processed = true;
        break;

      case R.id.stop:
        // Stop goes through startService with the service's own stop action rather than a direct
        // method call.
        if ((audioService != null)) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        processed = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
    }

    if (processed) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

    /*
     * Play action and intent handling.
     */

  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect; bindPending is true
   * from a bindService call until onStop and guards against a second bind.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Replaced in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Gate used by the controls and AudioServiceReceiver: only when the service is working on this
   * screen's playlist, by isSameAs, do its broadcasts and seek actions apply here.
   */
  private boolean isCurrentPlaylist() {
    return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * One Toast reused by showToast, so rapid taps replace the text instead of queueing several
   * toasts.
   */
  private Toast toast = null;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Defaults until applyControlColors runs; normalColor colours active controls and tintColor the
   * off state of shuffle and repeat.
   */
  private int normalColor = -536870913;
  private int tintColor = -536870913;
  private int swatchColor;

  /**
   * Feature switches checked by onCreateContextMenu (which items appear), onContextItemSelected
   * (which actions run) and onCreateOptionsMenu (the share action).
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * From API 23 (VERSION_CODES.M) changing system sound settings needs the user's grant, checked
   * with Settings.System.canWrite; earlier versions need no runtime grant, so true.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Callback from RemoteTrackInfoTask for live streams, and called directly when no fetch is
   * needed. The work is posted to the activity's Handler, so the dialogs are swapped on that
   * handler's thread. Without stream info only the item title is shown; otherwise the stream's
   * song title follows a blank line (item "Radio", song "Tune" gives "Radio", an empty line,
   * "Tune") and the server figures are joined line by line into the shoutcast row.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    metadataTask = null;
    pendingItem = null;

    final Handler handler = this.handler;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);

        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
          trackTitle = item.title;
          trackShoutcast = "";
        } else {
          final String lineBreak = System.getProperty("line.separator");

          final String streamTitle = streamInfo.getSongTitle();

          if (streamTitle.length() > 0) {
            trackTitle = item.title + lineBreak + lineBreak + streamInfo.getSongTitle();
          } else {
            trackTitle = item.title;
          }

          // A status of 0 shows offline; any other value shows online.
          final String serverStatus = getString((streamInfo.status != 0) ?
                  R.string.metadata_status_online : R.string.metadata_status_offline);
          final String listeners = getString(R.string.metadata_current_listeners,
                  streamInfo.currentListeners,
                  streamInfo.uniqueListeners);
          final String peakListeners = getString(R.string.metadata_peak_listeners,
                  streamInfo.peakListeners);
          final String maxListeners = getString(R.string.metadata_max_listeners,
                  streamInfo.maxListeners);
          final String bitrate = getString(R.string.metadata_bitrate,
                  streamInfo.bitrate);

          trackShoutcast = serverStatus + lineBreak + listeners + lineBreak + peakListeners +
                  lineBreak + maxListeners + lineBreak + bitrate;
        }

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        // Each newly fetched track opens the dialog scrolled to the top.
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(2);

        isNewTrackInfo(item.uri);
      }
    });

  }

  /**
   * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip the remote
   * fetch for a live stream and show its title only.
   */
  private boolean isNewTrackInfo(final String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Managed dialogs: 2 is the track info view, 3 the indeterminate getting-track-info progress.
   * Each is created once per id until removeDialog, and onPrepareDialog runs on every showDialog,
   * which is where content is filled in and the fetch starts. trackInfoView is kept so
   * onPrepareDialog and onSaveInstanceState can reach its rows.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      }

      case 3: {
        final ProgressDialog gettingMetaDialog = new ProgressDialog(this);
        dialog = gettingMetaDialog;
        gettingMetaDialog.setMessage(getString(R.string.getting_track_info));
        gettingMetaDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one; nothing happens when no fetch is held.
        gettingMetaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For dialog 2 each optional row (artist, album, year, stream details, description) is shown
   * only when its text is non-empty, and the title falls back to track_has_no_title. For dialog 3
   * the fetch for pendingItem starts here; its callback removes dialog 3 and opens dialog 2.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Nothing is filled unless the dialog is meant to be showing and its view exists.
      if (!(showingTrackInfo && trackInfoView != null)) {
        return;
      }

      TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        if (trackTitle != null && trackTitle.length() > 0) {
          textView.setText(trackTitle);
        } else {
          textView.setText(getString(R.string.track_has_no_title));
        }
      }

      View visibleView = trackInfoView.findViewById(R.id.artist_heading);
      View lineView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackArtist != null && trackArtist.length() > 0) {
        if (visibleView != null) {
          visibleView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (visibleView != null) {
          visibleView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      visibleView = trackInfoView.findViewById(R.id.album_heading);
      lineView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackAlbum != null && trackAlbum.length() > 0) {
        if (visibleView != null) {
          visibleView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (visibleView != null) {
          visibleView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      visibleView = trackInfoView.findViewById(R.id.year_heading);
      lineView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackYear != null && trackYear.length() > 0) {
        if (visibleView != null) {
          visibleView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (visibleView != null) {
          visibleView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      visibleView = trackInfoView.findViewById(R.id.shoutcast_heading);
      lineView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackShoutcast != null && trackShoutcast.length() > 0) {
        if (visibleView != null) {
          visibleView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (visibleView != null) {
          visibleView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      visibleView = trackInfoView.findViewById(R.id.description_heading);
      lineView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackDescription != null && trackDescription.length() > 0) {
        if (visibleView != null) {
          visibleView.setVisibility(View.VISIBLE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackDescription);
          textView.setVisibility(View.VISIBLE);

          // Scrolling is posted so it runs after the new description has been laid out.
          final ScrollView scrollView = (ScrollView) trackInfoView.
                  findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (visibleView != null) {
          visibleView.setVisibility(View.GONE);
        }
        if (lineView != null) {
          lineView.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Live streams and downloadable files take different fetchers; both deliver into the same
      // fields and end by showing dialog 2.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // We have a stream. Get quick header info and title only via the RemoteTrackInfoTask

          if (isNewTrackInfo(item.uri)) {
            pendingItem = item;
            // Started only for a uri isNewTrackInfo accepts; otherwise the title-only view is
            // shown at once with StreamInfo.empty().
            final RemoteTrackInfoTask.ResultListener metadataCallback = new RemoteTrackInfoTask.ResultListener() {
              @Override
              public void onResult(final StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }
            };

            final RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(metadataCallback);
            metadataTask = streamTask;
            streamTask.execute(item.uri);
          } else {
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          // We have a downloadable audio file. Get metadata via a TrackInfoTask

          pendingItem = item;
          // Shared by the asset and remote fetchers: it clears the pending state, removes the
          // progress dialog and fills title, album, artist and year from the file's metadata.
          final TrackInfoTask.TrackInfoListener callback = new TrackInfoTask.TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                       final String year) {
              metadataTask = null;
              pendingItem = null;

              removeDialog(3);

              trackTitle = title;
              trackAlbum = album;
              trackArtist = artist;
              trackYear = year;
              trackShoutcast = "";
              trackDescription = item.description;
              trackInfoScrollY = 0;

              showingTrackInfo = true;
              showDialog(2);
            }
          };

          // Assets are opened relative to the playlist folder when one is set: folder "F" and file
          // "a.mp3" open "F/a.mp3"; with a null or empty folder the file name is used alone.
          if (item.isAsset()) { // Load from asset
            final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            metadataTask = assetTask;
            try {
              final String fileName = item.uri;
              final String folder = playlist != null ? playlist.folder : null;
              final String uri = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
              final AssetFileDescriptor assetFD = getAssets().openFd(uri);
              assetTask.execute(assetFD);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              metadataTask = null;
              pendingItem = null;

              final Handler handler = this.handler;
              if (handler != null) handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);

                  trackTitle = item.title;
                  trackArtist = "";
                  trackAlbum = "";
                  trackYear = "";
                  trackDescription = "";
                  trackShoutcast = "";

                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          } else { // Load from internet
            final RemoteInfoTask urlTask = new RemoteInfoTask(callback);
            metadataTask = urlTask;

            urlTask.execute(item.uri);
          }
        }
      } else {
        // No item to fetch: the progress dialog is removed once this prepare call has returned.
        final Handler handler = this.handler;
        if (handler != null) handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * 50 is the request code requestWriteSettingsPermission uses for the system write-settings
   * screen. On return, if writing is now allowed and a request is pending, the flow continues to
   * the storage permission step; if not, the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 &&
                  pendingPermissionAction != -1) {
            requestStoragePermission(pendingPermissionRequest,
                    pendingPermissionAction);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionAction = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Devices reporting PHONE_TYPE_NONE have no telephony; if the manager is unavailable the device
   * is assumed to have it.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Display name of a RingtoneManager type for toasts; any other type throws
   * IllegalArgumentException. Listing default first does not change which case matches.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
  }

  /**
   * Builds the share sentence for an item: the title, then any of artist, album and year in
   * parentheses, comma separated, then the shareable uri after a space. Example: title "T", artist
   * "A", no album, year "Y" gives "T (A, Y)". Without a title only the uri is used. The result is
   * always wrapped in listening_to, so even a null item yields the wrapper with an empty argument.
   */
  private String formatNowPlaying(final AudioItem item) {
    String nowPlaying = "";

    if (item != null) {
      final String titleText = item.title;
      if (titleText != null && titleText.length() > 0) {
        final String artistText = item.artist;
        final String albumText = item.album;
        final String yearText = item.year;

        final boolean hasArtist = (artistText != null) && (artistText.length() > 0);
        final boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
        final boolean hasYear = (yearText != null) && (yearText.length() > 0);

        nowPlaying = titleText;

        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          if (hasArtist) {
            nowPlaying += artistText;
            if (hasAlbum) {
              nowPlaying += (", " + albumText);
            }
            if (hasYear) {
              nowPlaying += (", " + yearText);
            }
          } else if (hasAlbum) {
            nowPlaying += albumText;
            if (hasYear) {
              nowPlaying += (", " + yearText);
            }
          } else if (hasYear) {
            nowPlaying += yearText;
          }
          nowPlaying += ")";
        }

        if (item.hasShareableUri()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      } else {
        final String trackFile = item.uri;
        if (trackFile != null && trackFile.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Control bar taps. Play, pause and stop go through startService with the service's own actions.
   * Prev and next act on the service only when it holds this playlist; otherwise they just move
   * the local current index and redraw the list without starting playback. Shuffle toggles, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        // Play resumes from the local current index, or track 0 without a playlist; unlike
        // playTrack it leaves auto-play unchanged and never binds.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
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
        if (isCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.next) {
        if (isCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceType.MANUAL);
          final RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
        }

      }
    }
  }

  /**
   * On connection the service is taken from the binder's reference (get() may return null, hence
   * the checks) and the screen reconciles with it: controls refreshed, blinking started if paused
   * on this playlist, playlists merged, any pending auto-play run and the mode indicators
   * refreshed.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder binder) {
      final ServiceBinder audioBinder = (ServiceBinder) binder;
      audioService = (AudioService) audioBinder.serviceReference.get();
      serviceBound = true;

      updatePlayerControls();

      if (audioService != null && isCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }

      if (playlist != null) {
        if (audioService != null) {
          final Playlist serviceList = audioService.getPlaylist();

          // If the service already holds a non-empty playlist that isSameAs ours, this screen
          // adopts the service's object so both share one current index and state. A non-empty but
          // different playlist is left untouched; an empty or missing one is replaced by ours.
          if (serviceList != null && serviceList.size() != 0) {
            if (playlist.isSameAs(serviceList)) {
              playlist = serviceList;

              audioService.startPosition = 0;
              audioService.setAutoPlay(false);

              final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(serviceList);
              }
            }

          } else {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            audioService.setAutoPlay(false);
          }

          // A pending auto-play or refresh request is run here because updatePlaylistView could
          // not run it while the service was missing.
          if (autoPlayTrackValue >= 0) {
            playTrack(autoPlayTrackValue);
            autoPlayTrackValue = -1;
            pendingPlaylistRefresh = false;

          } else if (pendingPlaylistRefresh) {
            playTrack(0);
            pendingPlaylistRefresh = false;
          }
        }
      }

      updateModeIndicators();
    }

    // Only the flag is cleared; audioService keeps its last value until onDestroy.
    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      serviceBound = false;
    }
  };

  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * When connected, the cache service switches to audio_cache.dat and merges Audio369728_cache.dat
   * into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      final ServiceBinder audioCacheBinder = (ServiceBinder) service;
      cacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
      cacheBound = true;

      cacheService.changeFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio369728_cache.dat");
    }

    // Only the bound flag and cacheMonitor are cleared; cacheService keeps its last value.
    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;

      cacheMonitor = null;
    }
  };

  /**
   * Background pass that brings cache entries in line with the files on disk and with the player.
   * The activity field must be set before execute. It returns whether any entry changed, and
   * onPostExecute redraws the list only then and only when not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio369728 activity;

    @Override
    protected final Object doInBackground(final Object[] objectList) {
      boolean found = false;

      final Playlist playlist = activity.playlist;
      if (playlist == null || activity.cacheService == null) {
        if (playlist != null) {
          final AudioCacheService cacheService = activity.cacheService;
        }

      } else {
        // Per entry: a cached flag is cleared when public storage is off or the file is missing; a
        // DOWNLOADED entry becomes cached if its file exists, otherwise it is reset to NONE.
        final boolean usePublicStorage = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead of its
          // current item.
          final AudioItem currentItem = isCurrentPlaylist ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

          final int size = activity.playlist.size();

          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }

            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String fileName = item.uri;
            final boolean isCurrentItem = item.isSameAs(currentItem);

            if (activity.cacheService.hasEntry(fileName)) {
              final CacheItem cacheItem = activity.cacheService.getItem(fileName);
              if (cacheItem.cached) {
                if (!usePublicStorage || activity.cacheService == null ||
                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                        !(new File(activity.cacheService.getPath(cacheItem.fileName))).exists()) {
                  activity.cacheService.setFlag(fileName, false);
                  found = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (usePublicStorage && activity.cacheService != null &&
                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                        (new File(activity.cacheService.getPath(cacheItem.fileName))).exists()) {
                  activity.cacheService.setFlag(fileName, true);
                } else {
                  activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                }
                found = true;
              }

              final CacheItem.CacheState cacheState = cacheItem.state;
              // Queued entries are downloaded when auto-download is on and the item is cacheable
              // and not a live stream; a PLAYING or STREAMING mark on any item other than the
              // current one is changed to STOPPED.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.cacheService.download(item.uri);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING ||
                      cacheState == CacheItem.CacheState.STREAMING) {
                if (!(isCurrentPlaylist && isCurrentItem)) {
                  activity.cacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                  found = true;
                }
              }
            }

            // The current item's entry is set to STREAMING, PLAYING or PAUSED from the live
            // service state.
            if (isCurrentPlaylist && isCurrentItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                } else {
                  activity.cacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                }
                found = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                found = true;
              }
            }
          }
        } else {
          // Without a bound player only the file checks run; entries unknown to the cache are
          // skipped.
          final int size = activity.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }

            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String fileName = item.uri;
            if (!activity.cacheService.hasEntry(fileName)) {
              continue;
            }

            final CacheItem cacheItem = activity.cacheService.getItem(fileName);
            if (cacheItem.cached) {
              if (!usePublicStorage || activity.cacheService == null ||
                      cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                      !(new File(activity.cacheService.getPath(cacheItem.fileName))).exists()) {
                activity.cacheService.setFlag(fileName, false);
                found = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              if (usePublicStorage && activity.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                      (new File(activity.cacheService.getPath(cacheItem.fileName))).exists()) {
                activity.cacheService.setFlag(fileName, true);
              } else {
                activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
              }
              found = true;
            }
          }
        }
      }

      final Boolean itemsFound = new Boolean(found);

      return itemsFound;
    }

    @Override
    protected final void onPostExecute(final Object result) {
      final Boolean itemsFound = (Boolean) result;
      if ((!isCancelled()) && (itemsFound.booleanValue())) {
        if (activity.playlistView != null) {
          final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  private CacheSyncTask cacheTask;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Both buttons share dialogListener, which tells them apart by its which argument;
   * cancelListener covers dismissal with back or a tap outside.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener dialogListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
    final android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
    alertBuilder.setMessage(message);
    alertBuilder.setPositiveButton(android.R.string.ok, dialogListener);
    alertBuilder.setNegativeButton(android.R.string.cancel, dialogListener);
    alertBuilder.setOnCancelListener(cancelListener);

    alertBuilder.create().show();
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to player broadcasts only while the service works on this screen's playlist.
   * STATE_CHANGED maps the state name to PlaybackState (valueOf throws on an unknown or null
   * name), updates buttons, seek bar, blinking and status, then redraws the list so row markers
   * follow. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, ERROR
   * shows its message, and TRACK_CHANGED takes no action.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!isCurrentPlaylist()) {
        return;
      }

      if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
        intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // On stop the status is cleared unless it already shows the no_track placeholder,
            // which is left in place.
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          case Playing:
            // updatePlayerControls sets the duration and restarts the once-a-second position
            // updater.
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int position = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }

      } else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder; while stopped, a real text is blanked
        // when the current status is not that placeholder.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setStatusText(nowPlayingText);

      } else if (!"com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)
              && "com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(final String toastMessage) {
    if (toastMessage != null && toastMessage.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  private TextView totalTimeView;

  /**
   * Both time labels are looked up once and then cached in fields.
   */
  private void setTotalTime(final String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private TextView currentTimeView;

  private void setCurrentTime(final String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private SeekBar seekBar;
  private final Handler handler = new Handler();
  /**
   * Polls the service every 1000 ms and copies its position into the seek bar and the current-time
   * label; -1 shows 0:00. It reschedules itself through the seek bar only while playing, so
   * pausing or stopping ends the loop until updatePlayerControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      final AudioService service = audioService;
      if (service != null) {
        final SeekBar bar = seekBar;
        if (bar != null) {
          final int progress = service.getPosition();
          if (progress != -1) {
            bar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            bar.setProgress(progress);
            setCurrentTime("0:00");
          }

          if (service.isPlaying()) {
            bar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks up the seek bar again when onStop cleared it, then puts bar and label back to zero.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  // Variable used to store the 'NOW PLAYING' or initial text of the activity's title text view
  private TextView titleView;
  /**
   * Last text put in the title view; saved with instance state and compared against the no_track
   * placeholder in several places to tell a real title from the empty state.
   */
  private String statusText;

  /**
   * The value is stored first so it survives even when the view cannot be found.
   */
  private void setStatusText(final String newStatusText) {
    statusText = newStatusText;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(statusText);
    }
  }

  /**
   * Visibility the next blink tick applies; flipped after each tick.
   */
  private boolean blinkVisible = false;
  // Blinks the current time text while playback is paused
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

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  private void stopBlinking() {
    // Stops only when the label view has been looked up, and leaves the label visible so a resumed
    // track never shows a hidden time.
    if ((blinkTask != null) && (currentTimeView != null)) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * lastRotationValue is the rotation recorded in onCreate; autoPlayTrackValue is the track from
   * the launching intent's AutoPlayTrack extra, -1 for none.
   */
  private int lastRotationValue = -1;
  private int autoPlayTrackValue = -1;

  /**
   * Redraws the control bar from the service. Controls are live only when the service is bound and
   * holds this playlist; otherwise everything is reset to 0:00, no_track and disabled, and the
   * list is redrawn. The seek bar maximum is the track duration, so seek positions use the same
   * unit as getPosition and getDuration.
   */
  private void updatePlayerControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isCurrentPlaylist()) {
        seekBar.setEnabled(true);
        final AudioService service = audioService;
        if (service.hasTrack()) {
          seekBar.setMax(service.getDuration());

          // The service text replaces the status only when there is none yet, the title view has
          // not been looked up, or it shows the no_track placeholder; otherwise a message set by
          // the receiver is kept.
          if ((titleView == null) || (statusText == null) ||
                  statusText.equals(getString(R.string.no_track))) {
            setStatusText(service.getNowPlayingText());
          }

          final int progress = service.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          final int duration = service.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (service.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each call. Only user drags are forwarded, and only to a service
        // playing this playlist; the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, int position, boolean fromUser) {
            if ((fromUser) && (audioService != null)) {
              if (isCurrentPlaylist()) {
                audioService.seekTo(position);
              }
              setCurrentTime(TimeFormatter.format(position));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(service.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setStatusText(getString(R.string.no_track));
        stopBlinking();

        final RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Request codes 1, 2 and 3 come from requestStoragePermission and pick the ringtone,
   * notification or alarm slot; pendingPermissionAction holds the track position. grantResults can
   * be empty when the request was interrupted, hence the length check. Pending state is cleared
   * afterwards in every case, including unknown codes.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    switch (requestCode) {
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionAction,
                  RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionAction,
                  RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionAction,
                  RingtoneManager.TYPE_ALARM);
        }
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionAction = -1;
  }

  /**
   * Continues the set-as-sound flow once write-settings access is available. Already granted: the
   * sound is set now and the pending state cleared. Otherwise a rationale dialog comes first when
   * the system suggests one, its OK button requesting with the saved code; without a rationale the
   * request goes out directly, and onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermission(final int requestCode, final int action) {
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = action;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio369728.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
          }
        };
        showPermissionDialog(getString(R.string.file_save_permission_request),
                permissionListener, cancelListener);

      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setAsRingtone(action, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(action, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionAction = -1;
    }
  }

  /**
   * Explains the need, then OK opens the system write-settings screen for this package with
   * request code 50, and onActivityResult resumes with requestStoragePermission when access was
   * granted. Cancel or dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int action) {
    pendingPermissionRequest = requestCode;
    pendingPermissionAction = action;

    final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
      }
    };
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            permissionListener, cancelListener);
  }

  /**
   * Context menu items carry the track position as item id and the action as group id, as set in
   * onCreateContextMenu. Groups 1 to 3 set the track as ringtone, notification or alarm sound
   * after write-settings and storage permission checks; 4 shares; 6 opens track info; 11 to 19
   * cover download, playback and cache actions. Unknown groups and id -1 go to the base class;
   * every listed group returns true even when its feature flag blocks it.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    final int groupId = item.getGroupId();
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, id);
          } else {
            requestWriteSettingsPermission(1, id);
          }
        }
        break;

      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, id);
          } else {
            requestWriteSettingsPermission(2, id);
          }
        }
        break;

      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, id);
          } else {
            requestWriteSettingsPermission(3, id);
          }
        }
        break;

      case 4: {
        if (shareEnabled) {
          Intent replyCompleteIntent = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // formatNowPlaying wraps even an empty text in listening_to, so the app-name
              // fallback applies only when that wrapped text is itself empty.
              String nowPlaying = formatNowPlaying(audioItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppStyle.getAppName(this, sourceId));
              }

              replyCompleteIntent = new Intent(Intent.ACTION_SEND);
              replyCompleteIntent.setType("text/plain");
              replyCompleteIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (replyCompleteIntent != null) {
            startActivity(replyCompleteIntent);
          }
        }
        break;
      }

      // Download then play: a PLAY intent for AudioService carries the track index, playlist id,
      // manager prefix, optional title and a PendingIntent that reloads the saved playlist, and is
      // wrapped in another PendingIntent handed over with the download. Two IdGenerator values
      // keep the request codes apart, since PendingIntents with equal intents and the same request
      // code are treated as one.
      case 11:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
              final int requestId = IdGenerator.next();
              final Playlist audioServicePlaylist = playlist;

              final String audioActionTrackTitle = audioItem.title;

              final Intent audioServiceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null,
                      Audio369728.this, AudioService.class);
              audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", id);
              audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
              if (audioServicePlaylist != null) {
                audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", audioServicePlaylist.id);
              }
              audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369728_PlaylistManager.getActionPrefix());
              if (audioActionTrackTitle != null && !audioActionTrackTitle.isEmpty()) {
                audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", audioActionTrackTitle);
              }
              final Intent loadPlaylistIntent = Audio369728_PlaylistManager.createLoadIntent(Audio369728.this, "Audio369728_playlist.json");
              final int requestCode = IdGenerator.next();
              audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0));
              final PendingIntent autoplayIntent = PendingIntent.getService(Audio369728.this, requestId,
                      audioServiceIntent, 0);

              if (autoplayIntent != null) {
                if (cacheService != null) {
                  cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                  final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                  intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Plain download without playback; live streams and non-cacheable items are skipped.
      case 12:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);

              } else {
                final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

      // Cancelling a download needs a connected cache service; without one nothing happens.
      case 13:
        if (playlist != null) {
          if (cacheService != null) {
            final AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

      // Groups 14 and 15 both play the chosen track, exactly like a row tap.
      case 14:
        playTrack(id);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case 15:
        playTrack(id);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause applies only when the service holds this playlist and the chosen row is its current
      // track.
      case 16:
        final AudioService startService = audioService;
        if (startService != null && playlist != null) {
          boolean sendBroadcast = false;
          if (playlist.isSameAs(startService.getPlaylist())) {
            if (playlist.isCurrentIndex(id)) {
              sendBroadcast = true;
            }
          }
          if (sendBroadcast) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
        }
        break;

      // Stop follows the same rule as pause: this playlist in the service and the chosen row
      // current.
      case 17:
        final AudioService stopService = audioService;
        if (stopService != null && playlist != null) {
          boolean sendBroadcast = false;
          if (playlist.isSameAs(stopService.getPlaylist())) {
            if (playlist.isCurrentIndex(id)) {
              sendBroadcast = true;
            }
          }
          if (sendBroadcast) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
        }
        break;

      // For the playing track, playback jumps to 0 and its stored progress is reset; for any other
      // track only the stored progress is reset, which needs the cache service. The list is
      // redrawn only when something changed.
      case 18:
        final AudioService repeatService = audioService;
        if (repeatService != null && playlist != null) {
          boolean repeatSet = false;
          if (playlist.isSameAs(repeatService.getPlaylist())) {
            if (playlist.isCurrentIndex(id)) {
              repeatSet = true;
            }
          }
          if (repeatSet) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(id), 0);
            }
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(id), 0);
            repeatSet = true;
          }
          if (repeatSet) {
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletes the cached copy through the bound service, or with a DELETE intent when it is not
      // connected.
      case 19:
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.uri);

            } else {
              final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null,
                      getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start the
      // fetch.
      case 6:
        if (playlist != null) {
          final AudioItem item2 = playlist.getItem(id);
          if (item2 != null) {
            item2.type.isLiveStream();

            pendingItem = item2;
            showDialog(3);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Builds the long-press menu for one row; each item's id is the position and its group id the
   * action decoded in onContextItemSelected. The ringtone entry needs telephony, invalid positions
   * give an empty menu, and when the item is missing the generic header is used and the track info
   * entry is left out.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu,
                                        final int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);

      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * action is the track position. Requires mounted external storage, a valid non-live item and,
   * for ringtones, telephony; each failure shows a toast. The work is handed to SetRingtoneService
   * with the item, playlist folder and type, and its RINGTONE_SET or ERROR broadcast reaches
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(final int action, final int ringtoneType) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(action)) {
        audioItem = playlist.getItem(action);
      }

      if (audioItem != null) {
        if (!audioItem.type.isLiveStream()) {
          if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        } else {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Expands the refresh item's action view, or remembers the request when the menu is not built
   * yet; the flag is also saved with instance state.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.expandActionView();
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.collapseActionView();
    }
    startProgressWhenReady = false;
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. Callers
   * assign the new list to the playlist field first, so isEqualTo compares against the new list.
   * If the service holds a list that is neither equal to nor isSameAs the new one, the method
   * returns and the service keeps its own. Otherwise the service's current item is looked up in
   * the new list, by item then by uri: a track at index 2 found at index 5 becomes current at 5.
   */
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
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
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Reads the stored modes, so the indicators follow the preferences rather than the service.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Handles manager outcomes. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's
   * current playlist with the stored modes, sync it to the service and redraw; LOADED also saves
   * it back and refreshes the controls, while EXPANDED stops the spinner. PLAYLIST_NOT_LOADED
   * starts an expand, so a failed load falls back to rebuilding from resources. ERROR stops the
   * spinner only for ERROR_EXPANDING, and PLAYLIST_SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // autoPlay is decided before playlist is replaced: true when the service has no playlist
        // or holds the one this screen showed until now, and then the service is pointed at the
        // new list.
        final boolean autoPlay = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio369728_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          updateModeIndicators();

          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlayerControls();

          if (audioService != null && isCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }

      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();

      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean autoPlay = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Audio369728_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updatePlaylistView();

          updateModeIndicators();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshProgress();

      } else if (!"com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PlaylistStatus.valueOf throws on an unknown name.
        final String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            default:
              break;

            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Asks the manager to read the saved file, with maxAge sent as MAX_AGE_MILLISECS; the answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAge) {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.action.LOAD", null,
            this, Audio369728_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369728_playlist.json");
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The intent carries only the file name, so the playlist is handed to the manager through
   * setCurrentPlaylist before the service starts; the result arrives as PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.action.SAVE", null,
            this, Audio369728_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369728_playlist.json");
    Audio369728_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Pause is shown only while playing this screen's playlist and play otherwise, so exactly one of
   * the two is visible when both exist.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean enabled = (playing) && isCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enabled) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enabled) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current icon in normalColor; SEQUENTIAL and any other mode reset the icon
   * and use tintColor.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode newMode) {
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (newMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF uses the plain icon in tintColor and ONE_TRACK the repeat-one icon in normalColor;
   * ALL_TRACKS uses the plain icon and ends with normalColor, since the last setColorFilter call
   * is the one that applies.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode newRepeatMode) {
    final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (newRepeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The list this screen shows and edits; after onServiceConnected it may be the service's own
   * object, so index changes made here are seen by the player.
   */
  private Playlist playlist;
}
