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
 * Acts as the click listener for the playback bar buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps and long-presses come back into playTrack and
 * onCreateContextMenu here.
 */
public class Audio369708 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable passes it this activity
	 * together with the "material" key.
	 */
	private static AndromoActivity.ActivityParentChecker andromoHelper = new AndromoActivity.ActivityParentChecker();
	
	private TextView			titleView;
	private TextView			currentTimeView;
	private TextView			totalTimeView;
	private SeekBar				seekBar;
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBinding is set before each
	 * bindService call, so onStart does not bind a second time while a connection is still
	 * pending; onStop clears both after unbinding.
	 */
	private boolean				serviceBound = false;
	private boolean				serviceBinding = false;
	
	private boolean				cacheBound;
	/**
	 * Flipped by the blink runnable on each tick; when true, the next tick makes the current-time
	 * view visible again.
	 */
	private boolean				titleBlinkOn = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set true only where a default first-track start is wanted; refreshPlaylistView and
	 * onServiceConnected consume it once and reset it.
	 */
	private boolean				autoPlayPending;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists; it is saved in
	 * instance state, and comparing it with the no_track string decides whether the service's
	 * now-playing text may replace it.
	 */
	private String				statusText;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is
	 * played once, when both a playlist and the service exist, and then reset to -1.
	 */
	private int					autoPlayTrack					= -1;
	private Playlist			playlist;
	private MenuItem			refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the options menu created refreshMenuItem;
	 * onCreateOptionsMenu replays it, and onSaveInstanceState carries it across recreation.
	 */
	private boolean				refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean				needRefreshAction;
	private boolean				playlistExpandable;
	private Toast				toast							= null;

	private AudioService		audioService;
	private AudioCacheService	cacheService;

	/**
	 * The trackInfo* fields are filled by loadTrackInfo and read by onPrepareDialog for dialog 2;
	 * they are saved and restored so the info dialog can be rebuilt with the same text and scroll
	 * offset after recreation.
	 */
	boolean					showingTrackInfo;
	String					trackInfoTitle;
	String					trackInfoAlbum;
	String					trackInfoArtist;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	int						trackInfoScrollY;
	private View			trackInfoView;

	/**
	 * pendingItem is the row whose info is being fetched while progress dialog 3 shows, and
	 * pendingTask is the running fetch; both are cleared when the result arrives, when the dialog
	 * is cancelled or in onDestroy.
	 */
	AudioItem				pendingItem;
	TrackInfoTask			pendingTask;
	/**
	 * Declared volatile and round-tripped through instance state; isNewHtml compares a URI against
	 * it.
	 */
	volatile String			lastHtml;

	private PlayerType		playerType						= PlayerType.STREAM;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean			configChanging;

	private SetRingtoneReceiver			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	private AudioServiceReceiver		audioServiceReceiver;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;

	private CacheRefreshTask	cacheTask;

	/**
	 * Carry a pending ringtone request across the asynchronous permission steps: the request code
	 * holds the menu type 1, 2 or 3 and the result code holds the playlist row; -1 in either means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionResultCode = -1;
	
	/**
	 * Placeholders until applyColors resolves the real values: toolbarIconColor tints the active
	 * controls and text, themeIconColor tints shuffle and repeat when those modes are off.
	 */
	private int					toolbarIconColor				= 0xDFFFFFFF;
	private int					themeIconColor					= 0xDFFFFFFF;
	private int					swatchColor;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppStyle.getSourceId, and share text falls
	 * back to AppStyle.getAppName with it.
	 */
	int accentColor = -1;
	
	/**
	 * Switches for the context-menu entries and for the share toolbar action; all start enabled
	 * and are read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio369708_activity_title);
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	 * Builds the view, wires listeners, restores saved fields and then picks how the playlist is
	 * obtained: from the manager service for expandable playlists, or synchronously from resource
	 * arrays otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369708_activity_title);
		// Inflate the music controls overlay
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// instead of receiving a new one.
			stub.setInflatedId(-1);
			View mediaControlsView = stub.inflate();
			if (mediaControlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
		// without searching the view tree again.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, so item updates can skip a
        // full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set is left alone.
		if (accentColor == -1) accentColor = AppStyle.getSourceId(this);

		boolean restoredTrackInfo;
		if (savedInstanceState != null)
		{
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch counts as restored track info, which makes the saved-playlist
			// load below use a maximum age of 0 instead of a day.
			if (pendingItem != null) restoredTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text at once so the bar does not flash empty before the service
			// reconnects.
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding for an earlier instance, no new request
		// is made; the playlist arrives through that request's broadcast instead.
		if (!Audio369708_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369708_track_types, R.array.Audio369708_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist may be up to a day old, unless track info is being restored.
				long maxAgeMillis = !showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L; // 24 hours
				// The playlist is not available yet; it arrives through a PLAYLIST_LOADED
				// broadcast, or a PLAYLIST_NOT_LOADED broadcast triggers expandPlaylist.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The folder is later prefixed to asset URIs when reading track tags and is passed
				// to SetRingtoneService.
				expander.folder = "Audio369708/playlist_836796_647284_369708";
				// addTracks returns the expander to keep using, so the result is assigned back
				// before further fields are set.
				expander = expander.addTracks(this, R.array.Audio369708_track_files, R.array.Audio369708_track_titles, R.array.Audio369708_track_descriptions, R.array.Audio369708_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				// The shuffle and repeat modes come from saved preferences, so a rebuilt list
				// starts in the mode the user last chose.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only set when not restoring a saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio369708_track_types, R.array.Audio369708_track_files);
				// Without saved state there is no earlier value to keep, so the refresh item is
				// shown exactly when the list is expandable.
				needRefreshAction = playlistExpandable;
			}

			if (Audio369708_PlaylistManager.isExpanding(this))
			{
				// If the options menu does not exist yet, this only sets refreshPending, and
				// onCreateOptionsMenu shows the busy action later.
				showRefreshAction();
			}
		}

		// Change mediaplayer volume from call to music.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad makes the same call into the same container.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current screen rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyColors to take colours from the toolbar theme; onToolbarSwatchReady
		// reapplies them once a palette colour is known.
		applyColors(-1);
	}

	/**
	 * A toolBarIconColor of -1 means "resolve from the toolbar theme attribute"; any other value
	 * is used as the active colour as given. Because -1 is also opaque white as an ARGB int, a
	 * contrast colour of exactly that value is treated as absent.
	 */
	private void applyColors(int toolBarIconColor)
	{
		if (toolBarIconColor == -1)
		{
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				toolbarIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			toolbarIconColor = toolBarIconColor;
		}

		// themeIconColor starts equal to the active colour and is replaced by the theme's inactive
		// variant only when the toolbar theme attribute resolves.
		themeIconColor = toolbarIconColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			themeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), toolbarIconColor);
		}

		// Views are looked up directly rather than through the cached fields, so this works
		// whether or not those fields are set yet.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(toolbarIconColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(toolbarIconColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Called with -1 as swatch when there is no palette colour; the bar background changes only
	 * for a real swatch, but the control colours are reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int contrastColor)
	{
		// Set the swatch color (used for the music controls background)
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout mediaControl = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControl != null)
			{
				mediaControl.setBackgroundColor(swatchColor);
			}
		}
		// Set colors based on the palette's suggested contrast color
		applyColors(contrastColor);
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, starts binding AudioService, registers the three local receivers and
	 * draws the playback bar from whatever service reference is currently held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Binding with BIND_AUTO_CREATE creates the service if it is not running; the intent
			// carries the START action and player type 0.
			Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// and stop pair registers them exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// audioService is cleared only in onDestroy, so after a restart this can draw from the
		// previous binding's reference before onServiceConnected runs again.
		updatePlaybackUi();
	}

	/**
	 * For expandable playlists, re-reads the manager's stored status: EXPANDED triggers a fresh
	 * expansion, SAVED reloads anything up to a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Audio369708_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				final long maxAgeMillis = 86400000L; // 24 hours
				loadPlaylist(maxAgeMillis);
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
		// Save the current list position.
		savePlaylistPosition();

		// Resets the flag that onRetainCustomNonConfigurationInstance sets.
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Persists the playlist, cancels cache reconciliation, unbinds the player service and
	 * unregisters receivers, in that order.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two writes to the
		// same playlist file are not queued.
		if (playlistExpandable && !Audio369708_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// Only unbinds when bound; the flags are cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these references makes setTrackTitle and updatePlaybackUi look the views up
		// again, and the progress runnable stops reposting while seekBar is null.
		titleView = null;
		seekBar = null;

		// Collapses the busy action and clears refreshPending; onRestart shows it again if an
		// expansion is restarted.
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled before teardown so its callback does not post a dialog for a
		// destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		if (blinkHandler != null) blinkHandler.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back under the same name in onCreate; renaming one on either
	 * side loses that value across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing and its view exists;
		// otherwise the last stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Empty and without a super call, so any base-class handling of this hint does not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Asks the PlaylistManager to expand the playlist and save it afterwards.
	private void expandPlaylist()
	{
		// The intent targets the manager through the application context. Before the service
		// starts, it is given an empty playlist built with the same folder and modes, plus the
		// resource ids it needs to fill in the tracks. SAVE_AFTER_EXPANDING makes it write the
		// result to Audio369708_playlist.json, and the outcome comes back as a PLAYLIST_EXPANDED
		// or ERROR broadcast.
		Intent managerIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369708_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio369708/playlist_836796_647284_369708";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio369708_PlaylistManager.setCurrentPlaylist(expander.build());

		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369708_track_files);
		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369708_track_titles);
		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369708_track_descriptions);
		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369708_track_types);
		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369708_playlist.json");
		managerIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		// Show the "working-busy" icon
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist in place. It then scrolls
	 * to the saved row and consumes a pending auto-play request once both a playlist and a bound
	 * service exist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			// This activity is passed as context, item-click listener and context-menu listener.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369708);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

        // Mode 0 is MODE_PRIVATE; these preferences belong to this activity and are separate from
        // the named file used by getPrefs.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
		{
            int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Start playing the requested track, if any.
		if (playlist != null && audioService != null)
		{
			// Auto-play flags are cleared whether or not a track starts, so one request never
			// plays twice.
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so a track starts when the service is stopped, or when
				// it is paused on a different playlist. Playback that is running, or paused on
				// this same list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) return;
		playTrack(position);
		String eventName = Audio369708.getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row current in the local playlist even when nothing can play. It then hands the
	 * playlist to the service and starts the service with the row index, so playback outlives this
	 * activity's binding.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		// Nothing plays until the adapter can supply the item and the service is bound; the
		// current index set above is kept.
		if (item == null || audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		// Start the service so it doesn't die when the user leaves the Activity.
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		// Clearing the cached title view makes the next updatePlaybackUi replace the title with
		// the service's now-playing text, because that method checks for a null titleView.
		titleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			// If not yet bound, binding resumes the UI through onServiceConnected instead of an
			// immediate refresh.
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named private file, separate from the activity preferences that hold the list
		// position.
		return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, saves the mode's enum name under "PLAYLIST_MODE" and shows the toast when the
	 * text is non-empty. Menu callers pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Also set the current playlist's value if we're playing
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// If the service already shares this list's order, as when both refer to the
				// playlist just shuffled above, a second shuffle would reorder it again, so it is
				// skipped.
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}

		setShuffleMode(mode);

		// Persist the new value
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after reads the new
				// value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Pushed to the service and to the local playlist, then drawn and stored under
		// "REPEAT_MODE" in the same way as the shuffle mode.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		setRepeatMode(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * Reads the stored enum name, defaulting to OFF when nothing is stored. valueOf throws
	 * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks run
	 * only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; for
	 * example, with nothing stored the string "SEQUENTIAL" maps back to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// Save the current position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so 0 is stored
			// instead.
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					// Also save the playback state
					if (playlist != null)
					{
						// Playback state and current row are stored next to the list index when a
						// playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows share as a permanent toolbar icon when enabled and keeps the refresh item only for
	 * expandable playlists. refreshMenuItem is held so later showRefreshAction and
	 * hideRefreshAction calls can expand or collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a busy state requested before this menu existed.
			if (refreshPending) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes; an unmatched repeat mode leaves the
	 * OFF entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle cases leave handled false, so the base class also sees those items. Repeat cases
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry shows a "no current track" toast and does nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Prefers the service's current track: the localized "listening to" text wrapped
			// around the now-playing text, unless that text is empty or is the no_track string,
			// followed by a space and the URI when it is shareable. For example, "Song A" with a
			// shareable URI u gives listening_to("Song A") + " u". Without a service track it uses
			// the playlist's current item, and when the text is still empty it falls back to the
			// app name.
			case R.id.share:
			{
				Intent intent;
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppStyle.getAppName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
			}
			break;
			// Stopping goes through startService with the service's stop action rather than a
			// direct call.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
			{
				// The scroll position is saved first so the rebuilt list can return to it.
				savePlaylistPosition();
				expandPlaylist();
				String eventName = Audio369708.getEventName();
				String activityName = getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		// True if the service is playing the playlist shown here.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Joins title, artist, album and year, skipping empty parts. For example, title "T", artist
	 * "A", no album and year "Y" give "T (A, Y)", and title "T" with only an album "B" gives "T
	 * (B)". A shareable URI is appended after a space. Without a title the URI alone is used. The
	 * result is always wrapped in the listening_to string, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				if (audioItem.hasShareableUri()) nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.uri;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Each entry uses its group id for the action (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and its item id for the row position; onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Don't allow context menus if the playlist could not be retrieved!
		if (playlist == null || !playlist.isValidIndex(position)) return;
		// A valid row with no item gets a generic header and no track-info entry.
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires telephony; the notification and alarm entries do not.
		if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Groups 1 to 3 pass through the write-settings check before the storage-permission step,
	 * group 4 shares, and group 6 opens track info. Groups 0x0B to 0x13 drive playback and cache
	 * actions, and unknown groups go to the base class. The method returns true for every
	 * recognized group, even when its checks stopped it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Items with id -1 do not come from onCreateContextMenu and are handed to the
		// superclass.
		if (index == -1) return super.onContextItemSelected(item);
		// Group ids and their meaning must stay in step with the ids used in onCreateContextMenu.
		int groupId = item.getGroupId();
		Intent shareIntent = null;
		switch (groupId)
		{
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						ensureWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						ensureWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						ensureWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppStyle.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3), because onPrepareDialog for
						// that dialog starts the fetch from pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				switch (groupId)
				{
					case 0x0B:
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								// Download the item, then have the AudioService play it from the cache.
								final int downloadedIntentId = IdGenerator.next();
								// Download then play. A PLAY intent for this row and playlist is
								// wrapped in a PendingIntent that the cache service fires when the
								// download completes. A nested PendingIntent that reloads
								// Audio369708_playlist.json is also attached. Fresh IdGenerator
								// request codes keep these PendingIntents from matching and
								// replacing earlier ones. When the cache service is bound, the
								// download is enqueued directly; otherwise a DOWNLOAD intent with
								// AUTOPLAY true starts it.
								final Playlist selectedPlaylist = playlist;
								final String title = selectedItem.title;
								final Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
								if (selectedPlaylist != null)
								{
									playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", selectedPlaylist.id);
								}
								playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369708_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
								Intent loadPlaylistIntent = Audio369708_PlaylistManager.createLoadIntent(this, "Audio369708_playlist.json");
								playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

								final PendingIntent downloadedIntent = PendingIntent.getService(this, downloadedIntentId, playIntent, 0);
								if (downloadedIntent != null)
								{
									if (cacheService != null)
									{
										cacheService.enqueueDownload(selectedItem.uri, false, true, downloadedIntent);
									}
									else
									{
										final Intent cacheServiceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
										cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
										cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", downloadedIntent);
										startService(cacheServiceIntent);
									}
									final String eventName = Audio369708.getEventName();
									final String activityName = getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					case 0x0C:
						// Downloads without playing, either through the bound cache service or
						// through a DOWNLOAD intent with AUTOPLAY false.
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri);
								}
								else
								{
									final Intent cacheServiceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
									cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
									startService(cacheServiceIntent);
								}
							}
						}
						break;
					case 0x0D:
						// Cancelling needs a bound cache service; without one this does nothing.
						if (playlist != null && cacheService != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								cacheService.cancelDownload(selectedItem.uri);
							}
						}
						break;
					case 0x0E:
						// Groups 0x0E and 0x0F both start the chosen row.
						playTrack(index);
						String eventName = Audio369708.getEventName();
						String activityName = getActivityTitleForAnalytics();
						break;
					case 0x0F:
						playTrack(index);
						eventName = Audio369708.getEventName();
						activityName = getActivityTitleForAnalytics();
						break;
					case 0x10:
						// Pause and stop apply only when this row is the service's current track
						// in the same playlist, so a menu on another row cannot affect unrelated
						// playback.
						if (audioService != null && playlist != null)
						{
							// Need to check that we have the same playlist!
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 0x11:
						if (audioService != null && playlist != null)
						{
							// Need to check that we have the same playlist!
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					case 0x12:
						// Resets progress. For the current track, the service seeks to 0 and the
						// cache progress is reset. For any other row, only the cache progress is
						// reset, and only when the cache service is bound. The list is redrawn
						// only if something was reset.
						if (audioService != null && playlist != null)
						{
							boolean reset = false;
							boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (isSamePlaylist && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress2(playlist.getUri(index), 0);
								}
								reset = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(index), 0);
								reset = true;
							}

							if (reset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
						break;
					case 0x13:
						// Deletes the cached copy, directly or through a DELETE intent when the
						// cache service is not bound.
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCached(selectedItem.uri);
								}
								else
								{
									final Intent cacheServiceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", selectedItem.uri);
									startService(cacheServiceIntent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
				break;
		}
		return true;
	}

	/**
	 * type is the menu group (1 ringtone, 2 notification, 3 alarm), and the pending fields hold it
	 * with the row index until the storage-permission outcome is known. The request code equals
	 * type so onRequestPermissionsResult can map it back. If the rationale dialog is declined or
	 * cancelled, the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		permissionRequestCode = type;
		permissionResultCode = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog
					(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored type, which is still set because only the
									// negative and cancel paths clear it.
									ActivityCompat.requestPermissions(Audio369708.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionResultCode = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionResultCode = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else // We already have permission, so handle as normal
		{
			// Menu type 3 maps to ringtone type 4 because getRingtoneTypeName and
			// setRingtoneFromPlaylist accept 1, 2 and 4.
			switch (type)
			{
				case 1: setRingtoneFromPlaylist(index, 1); break;
				case 2: setRingtoneFromPlaylist(index, 2); break;
				case 3: setRingtoneFromPlaylist(index, 4); break;
			}
			permissionRequestCode = -1;
			permissionResultCode = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelHandler, DialogInterface.OnCancelListener doNothingHandler)
	{
		android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okCancelHandler).setNegativeButton(android.R.string.cancel, okCancelHandler).setOnCancelListener(doNothingHandler).create().show();
	}

	/**
	 * A request cancelled by the system arrives with empty grantResults, which counts as denied.
	 * The pending fields are cleared after every result, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult
	(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays may be empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromPlaylist(permissionResultCode, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromPlaylist(permissionResultCode, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // Yes, it's 4, not 3!
				{
					setRingtoneFromPlaylist(permissionResultCode, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionResultCode = -1;
	}

	/**
	 * The pending fields are set before the dialog opens. The positive button opens the system
	 * screen that manages write-settings access for this package with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void ensureWriteSettingsPermission(final int type, final int index)
	{
		permissionRequestCode = type;
		permissionResultCode = index;

		showPermissionDialog
			(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Show settings activity to manage the WRITE_SETTINGS permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionResultCode = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionResultCode = -1;
				}
			});
	}

	/**
	 * The result code from the settings screen is not consulted; canWriteSettings is checked again
	 * instead. When it is granted and a request is still pending, flow continues into the
	 * storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionResultCode != -1)
					{
						setRingtoneWithPermission(permissionRequestCode, permissionResultCode);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionResultCode = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install time, so no runtime
	 * check is needed there.
	 */
	private boolean canWriteSettings()
	{
		int version = Build.VERSION.SDK_INT;
		return version < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Used for live streams, which have no file tags.
	 */
	void loadTrackInfo(final AudioItem item, final StreamInfo result)
	{
		loadTrackInfo(item, result, null);
	}

	// tags are the file's own, from an asset or remote file; null for a stream or unread tags
	void loadTrackInfo(final AudioItem item, final StreamInfo result, final TrackInfo tags)
	{
		// Pending markers are cleared on the calling thread, while the UI work is posted to the
		// main-thread handler: it removes progress dialog 3, fills the trackInfo fields, shows
		// dialog 2 and resets the info scroll position to the top.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post
			(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					// A missing or empty StreamInfo gives the item's title alone; an empty Shoutcast
					// string hides that section.
					if (result == null || result == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Reached for a non-null StreamInfo other than the shared empty instance,
						// which the check above matches by reference. For example, title "Radio"
						// and song "Now" give "Radio", two line separators, then "Now". A non-zero
						// status selects the online wording.
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
							getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ newline
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ newline
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ newline
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Missing tags give empty strings, which make onPrepareDialog hide those
					// sections.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null URI never counts as new; any URI that differs from lastHtml does.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Dialog 2 is the track-info box. Its inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress box; cancelling it stops the fetch and removes the
	 * dialog so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView =
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
				new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener
				(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Each section is shown only when its text is non-empty; GONE removes the heading,
			// divider and text from the layout so no blank gaps remain.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has been laid out,
								// when the saved offset can take effect.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										final int x = 0;
										scrollView.scrollTo(x, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
			{
				// Starts the fetch behind the progress dialog. A live stream whose URI counts as
				// new is queried with RemoteTrackInfoTask for stream status; any other live stream
				// shows the title alone. An asset is read with AssetMetadataTask from its file
				// descriptor, and any other URI with RemoteInfoTask.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewHtml(audioItem.uri))
						{
							pendingItem = audioItem;
							RemoteTrackInfoTask.ResultListener loadedHandler = new RemoteTrackInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamInfo result)
								{
									loadTrackInfo(audioItem, (StreamInfo)result);
									pendingTask = null;
									pendingItem = null;
								}
							};
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(loadedHandler);
							pendingTask = task;
							task.execute(new String[] { audioItem.uri });
						}
						else
						{
							loadTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						InfoCallback loadedHandler = new InfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								loadTrackInfo(audioItem, null, result);
								pendingTask = null;
								pendingItem = null;
							}
						};
						if (audioItem.isAsset())
						{
							// The local variable shadows the field, so the field is assigned
							// explicitly through this.
							AssetMetadataTask pendingTask = new AssetMetadataTask(loadedHandler);
							this.pendingTask = pendingTask;
							try
							{
								String assetPath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									// For example, folder
									// "Audio369708/playlist_836796_647284_369708" and URI "a.mp3"
									// open "Audio369708/playlist_836796_647284_369708/a.mp3".
									assetPath = folder + "/" + assetPath;
								}
								// openFd throws an IOException when the asset is missing or stored
								// compressed; the catch then clears the pending state and posts an
								// error toast.
								AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
								pendingTask.execute(new AssetFileDescriptor[] { fileDescriptor });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								this.pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post
									(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(Audio369708.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask pendingTask = new RemoteInfoTask(loadedHandler);
							this.pendingTask = pendingTask;
							pendingTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the dialog is removed
					// with an error toast.
					if (handler != null)
					{
						handler.post
						(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(Audio369708.this, getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports a
	 * device without it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * type is 1 for ringtone, 2 for notification sound and 4 for alarm. The checks run in order:
	 * mounted external storage, a valid playlist item, not a live stream, and telephony for
	 * ringtones. The item, the playlist folder and the type then go to SetRingtoneService, which
	 * reports back by broadcast.
	 */
	private void setRingtoneFromPlaylist(int index, int type)
	{
		// Check that external storage is mounted.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream()) // Live stream
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// Disable setting ringtone on devices without telephony
				if (!hasTelephony() && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Start SetRingtoneService for the audio item
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
				ringtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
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
	}

	/**
	 * Accepts only 1, 2 and 4; any other value, including the menu type 3, throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String ringtoneTypeName;
		switch (type)
		{
			case 1:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneTypeName;
	}

	/**
	 * Play hands the playlist to the service and starts its current row. Prev and next go through
	 * the service when it plays this list, and otherwise only move the selection in the shown
	 * list. Shuffle toggles. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
	 * toast for each change.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is asked for row 0.
					int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					String eventName = Audio369708.getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						// Navigate the visible playlist.
						playlist.previous();
						// The list is redrawn so the newly current row shows its highlight.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, keep the
	 * user's stored modes over the saved ones, sync it into the service, redraw the list and the
	 * indicators, and hand it to the service when playNew holds. LOADED also writes the list back
	 * and restarts blinking if the service is paused. NOT_LOADED falls back to expansion, and an
	 * ERROR hides the busy action only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous local one; a service with no list also counts.
				boolean playNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio369708_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The field is assigned first, so syncPlaylistWithService compares the
					// service's list against the new one.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					savePlaylist();

					if (playNew)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHandler != null) blinkHandler.start();
					}
				}
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio369708_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playNew)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if (!"com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws IllegalArgumentException if the status string names no
				// PlaylistStatus constant.
				final String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so another
	 * list's playback never changes this screen. State changes update the buttons, blink and
	 * progress; position updates move the seek bar; text updates replace the title; errors put the
	 * message in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
				intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state string.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing, so the pause button shows while the track
						// loads.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// After a stop, a shown track name is blanked, while the no_track text
						// stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) blinkHandler.start();
						break;
					default:
						break;
				}
				// Rows show playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
				// While the service is stopped, incoming text replaces a real title with an empty
				// one; an empty or missing text becomes the no_track string.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)
					&& "com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Created when the activity object is constructed on the main thread, so it posts to the main
	 * looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and time from the service and reposts itself through the seek bar
	 * every 1000 ms while the service is playing. The loop ends once playback stops or seekBar is
	 * cleared in onStop. A position of -1 shows "0:00".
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
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Expanding the refresh item's action view shows the busy state. Without the item yet, the
	 * request is remembered in refreshPending for onCreateOptionsMenu.
	 */
	void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		refreshPending = false;
	}

	/**
	 * Redraws the playback bar and does nothing when the layout has no seek bar. The controls are
	 * enabled only when the service plays this playlist: maximum set to the duration, title filled
	 * in, position and total time shown, with -1 shown as "0:00". Otherwise they are reset to a
	 * disabled, no-track state and the list is redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean enableUi = audioService != null && isPlayingPlaylist();
			if (enableUi)
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached or
					// the status is empty or no_track, so an error message shown in the title is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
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
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Set again on every call. User drags seek the service only while it still plays
				// this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener
				(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maximum age of 0 is passed
	 * on as given; its meaning lies with the manager.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.action.LOAD", null, this, Audio369708_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369708_playlist.json");
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.action.SAVE", null, this, Audio369708_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369708_playlist.json");

		// The playlist is handed over through the manager's static slot before the service starts,
		// so the save request reads this exact instance.
		Audio369708_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service plays this playlist; for example, playing=true with another list in the service
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlayingPlayist = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingPlayist)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingPlayist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and applies the active colour; SEQUENTIAL and any other
	 * mode reset the drawable and apply the inactive colour.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{

			switch (mode)
			{
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
					shuffleImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and any unknown mode use the plain repeat icon with the inactive colour; ONE_TRACK swaps
	 * to the single-track icon, and both ONE_TRACK and ALL_TRACKS end with the active colour.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (mode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators()
	{
		// Draws both indicators from the stored preferences, not from the playlist objects.
		setShuffleMode(getShuffleMode());
		setRepeatMode(getRepeatMode());
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queueing a
	 * separate toast for each tap.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Looked up once and cached, unlike seekBar and titleView, which onStop clears.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Fetches the seek bar when onStop cleared it, so a stop broadcast still resets the bar.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private int lastRotation = -1;

	private void setTrackTitle(String titleText)
	{
		// statusText is updated even when the view is missing, so the saved instance state still
		// carries the latest title.
		statusText = titleText;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(titleText);
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		// INVISIBLE keeps the view's space, so the bar does not shift while the time blinks. The
		// blink starts when a service paused on this playlist is seen and stops on preparing,
		// playing or stopped.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Forces the time visible so a stop mid-blink cannot leave it hidden; nothing happens while
	 * currentTimeView is still null.
	 */
	void stopTitleBlink()
	{
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Keeps the service's playlist position in step with a newly loaded playlist.
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// When the service holds a different but matching list, the current row is found: the
		// service's index when its item matches the service's current item, otherwise a search of
		// the new list by item and then by URI. That row is applied only if valid. A service list
		// that does not match at all returns early, keeping its own list. An equal list skips the
		// search. The playback state is then copied, and the new list is handed to the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							// With no current item the index stays -1, so the new list keeps
							// whatever row it had.
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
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
	 * True only with a bound cache service, a non-empty id and an existing file at the path the
	 * service reports.
	 */
	private boolean isCachedFileAvailable(String fileId)
	{
		return cacheService != null && fileId != null && fileId.length() > 0 && new File(cacheService.getPath(fileId)).exists();
	}

	/**
	 * On connect, the service reference comes from the binder and the bar is redrawn. If the
	 * service already holds a list matching this one, that instance replaces the local playlist
	 * and the adapter, so both share one object and one current row. If the service holds no list
	 * or an empty one, it is given this one. Pending auto-play then runs. Disconnect only clears
	 * serviceBound; the reference stays until onDestroy.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null) blinkHandler.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to the shared audio_cache.dat file and merges in this
	 * activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio369708_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			infoTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with playback, and returns whether
	 * anything changed. The activity field is not set by the constructor and must be assigned
	 * before execute, because doInBackground dereferences it. The loops stop early once the task
	 * is cancelled, as onStop does.
	 */
	final class CacheRefreshTask extends AsyncTask<Object,Object,Object>
	{
		Audio369708 activity;

		CacheRefreshTask()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentCacheItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem audioItem = activity.playlist.getItem(ii);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentCacheItem = audioItem.isSameAs(currentCacheItem);
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// An entry marked cached loses that flag when caching is off
									// or its file is gone.
									boolean canUse = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!canUse)
									{
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry becomes cached when usable and is reset
									// to NONE otherwise; both paths count as a change.
									boolean canUse = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (canUse)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only when auto-download is on
								// and the item is cacheable and not a live stream.
								if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// Not the item being played from this playlist, so it has stopped.
									if (!isSamePlaylist || !isCurrentCacheItem)
									{
										// A PLAYING or STREAMING entry that is not the service's
										// current item in this playlist is marked STOPPED.
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the row is
							// skipped.
							if (isSamePlaylist && isCurrentCacheItem)
							{
								boolean isPlaying;
								if (activity.audioService.isPlaying())
								{
									isPlaying = true;
								}
								else if (activity.audioService.isPaused())
								{
									isPlaying = false;
								}
								else continue;

								if (isPlaying)
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs; playback-related states
					// are left unchanged.
					int count = activity.playlist.size();
					changed = false;
					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem audioItem = activity.playlist.getItem(ii);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean canUse = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!canUse)
									{
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean canUse = isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (canUse)
									{
										activity.cacheService.setFlag(uri, true);
									}
									else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a boxed boolean, so the unboxing here does not meet null.
			boolean changed = (Boolean)result;
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private MetadataLoader infoTask;

}
