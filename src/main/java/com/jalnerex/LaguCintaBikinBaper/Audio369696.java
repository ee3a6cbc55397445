/*
 * Runs the audio playlist screen: a RecyclerView of tracks, transport controls and menus whose
 * actions become intents for AudioService, which is bound in onStart and unbound in onStop. An
 * expandable playlist is loaded, expanded and saved by Audio369696_PlaylistManager, which
 * exchanges playlists through its static current playlist and answers with local broadcasts;
 * otherwise onCreate builds the list from resource arrays. AudioServiceReceiver updates the seek
 * bar, times, title and buttons only while the service plays this activity's playlist. Shuffle and
 * repeat modes persist in a named preferences file, and the context menu drives ringtone setting,
 * caching and a track info dialog.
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

// Audio activity
public class Audio369696 extends AndromoActivity implements View.OnClickListener
		, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@SuppressWarnings("unused")
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" key to decide whether the parent screen can be navigated
	 * to.
	 */
	private static AndromoActivity.ActivityParentChecker activityParentChecker = new AndromoActivity.ActivityParentChecker();
	//
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves it through AppStyle.getSourceId; the share paths later pass
	 * it to AppStyle.getAppName to build the fallback "listening to" message when no track text is
	 * available.
	 */
	int styleId = -1;

	/**
	 * The list view is looked up once in onCreate and used by many methods without a null check,
	 * so the layout must provide R.id.recycler.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. It can be a different object from the service's playlist;
	 * isCurrentPlaylist compares the two with isSameAs, and onServiceConnected may replace this
	 * field with the service's own instance when they match.
	 */
	private Playlist playlist;
	/**
	 * Together with pendingTrack this carries a sound request (1 ringtone, 2 notification, 3
	 * alarm) and its track index across permission dialogs and the system settings screen; -1
	 * means nothing is pending, and every outcome path resets both fields to -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Only set when needRefresh keeps the refresh item in the menu; it is null before the options
	 * menu is built, which is why startRefresh falls back to recording progressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the playlist is expandable; it decides whether the refresh menu item survives
	 * onCreateOptionsMenu and is saved across recreation under "NeedRefreshAction".
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh request that arrived while refreshItem was still null; onCreateOptionsMenu
	 * replays it with startRefresh once the item exists, and stopRefresh clears it.
	 */
	private boolean progressWhenReady;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences every time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so quick taps on shuffle or repeat
	 * change the text of the same toast instead of queueing new ones.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyColors from the toolbar theme or swatch; the shuffle
	 * and repeat indicators switch between them to show whether a mode is on.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	//
	private AudioService audioService;
	private AudioCacheService cacheService;
	@SuppressWarnings("unused")
	private MetadataLoader metadataLoader;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding is raised as soon as
	 * bindService is called so onStart does not issue a second bind before the connection arrives.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection when the cache service connects and cleared when it disconnects.
	 */
	private boolean cacheBound;
	/**
	 * When true, the next updateAdapter or onServiceConnected that finds a playlist and a service
	 * starts track 0 and clears the flag; onCreate resets it to false.
	 */
	private boolean playFirstPending;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retained;
	/**
	 * These flags decide which entries onCreateContextMenu adds and are checked again in
	 * onContextItemSelected before an action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	//
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * there; onTrackInfoLoaded and onPrepareDialog post dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	//
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	//
	private CacheSyncTask cacheSyncTask;
	private int lastRotation = -1;
	//
	private int autoPlayTrack = -1;
	//
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;

	/**
	 * The item whose details are being fetched; it is non-null while the progress dialog (id 3) is
	 * up, is parcelled on save, and onPrepareDialog reads it to start the fetch.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info task, cancelled in onDestroy or when the user cancels the progress dialog;
	 * onTrackInfoLoaded clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live stream's URI by isNewHtml; a fresh remote fetch starts only when the
	 * URI differs from this value. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastHtml;

	/**
	 * Decided by Playlist.isExpandable from the track type and file arrays; when true the list
	 * comes from the playlist manager and is saved back in onStop.
	 */
	private boolean playlistExpandable;

	// toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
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
	 * Asks the shared checker whether the parent screen can be reached from here under the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@SuppressWarnings("EmptyMethod")
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Builds the event name by lowercasing the type, so "Audio" gives "audio_event".
	 */
	private static String trackEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio369696_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369696_activity_title);
		//
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		//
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
		//
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		//
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
		// itself, so it can skip a layout pass on updates.
		recycler.setHasFixedSize(true);
		//
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (styleId == -1)
		{
			styleId = AppStyle.getSourceId(this);
		}
		//
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		//
		Intent intent = getIntent();
		// A launching intent may ask for one track to start automatically; -1 is the default
		// meaning no auto-play.
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		//
		playFirstPending = false;
		// While the manager is not already loading or expanding, the playlist is either requested
		// from its saved JSON file (expandable) or built at once from the resource arrays.
		if (!Audio369696_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369696_track_types, R.array.Audio369696_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The max age stays 0 while a track info dialog is shown or being fetched, and is
				// 86400000 ms otherwise; it is passed to loadPlaylist as MAX_AGE_MILLISECS.
				long freshness = 0L;
				if (!showingTrackInfo && gettingTrackInfoItem == null)
				{
					freshness = 86400000L; // 24h
				}
				loadPlaylist(freshness);
			}
			else
			{
				// The folder becomes playlist.folder, which onPrepareDialog prefixes to asset
				// URIs: an item uri "a.mp3" is opened as
				// "Audio369696/playlist_836796_647284_369696/a.mp3".
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio369696" + "/" + "playlist_836796_647284_369696";
				Playlist.PlaylistExpander withTracks = expander
						.addTracks(this, R.array.Audio369696_track_files, R.array.Audio369696_track_titles
								, R.array.Audio369696_track_descriptions, R.array.Audio369696_track_types);
				// Modes come from the shared preferences before the playlist is built, so the list
				// starts with the shuffle and repeat state the user left.
				withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				// With a synchronously built list the adapter can be filled now; the service may
				// still be unbound, in which case auto-play waits for onServiceConnected.
				updateAdapter();
			}
		}
		else
		{
			// The manager is busy from an earlier start, so no new request is sent; expandability
			// is only worked out on a fresh start, and a running expansion shows the refresh
			// progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio369696_track_types, R.array.Audio369696_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio369696_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation at creation time is stored in lastRotation.
		WindowManager winMan = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = winMan.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		//
		applyColors(-1);
	}

	/**
	 * With -1 the active colour is the foreground colour of the toolbar overlay theme; any other
	 * value is used directly. The inactive colour is derived from the active one through the same
	 * theme and equals the active colour when no overlay theme is set. Transport controls and time
	 * labels take the active colour, the shuffle and repeat indicators the inactive one until
	 * updateShuffleIcon or updateRepeatIcon retints them.
	 */
	private void applyColors(int backgroundColor)
	{
		if (backgroundColor == -1)
		{
			int toolbarOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarOverlayTheme != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarOverlayTheme));
			}
		}
		else
		{
			activeColor = backgroundColor;
		}
		inactiveColor = activeColor;
		int toolbarOverlayTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarOverlayTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarOverlayTheme), activeColor);
		}
		//
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A -1 background leaves the controls bar untouched; otherwise it takes the swatch colour,
		// and the text colour always goes through applyColors, where -1 again means theme colours.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		//
		applyColors(textColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		//
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		//
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		//
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		//
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		//
		refreshUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		//
		if (playlistExpandable)
		{
			AdLoader.reset();
			//
			PlaylistStatus status = Audio369696_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L); // 24h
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
		//
		savePosition();
		retained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		//
		if (playlistExpandable)
		{
			if (!Audio369696_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		//
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		//
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		//
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		//
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		//
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		//
		titleView = null;
		seekBar = null;
		//
		stopRefresh();
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled before super.onDestroy so its callback does not post dialog
		// work for a destroyed activity; the blink timer is stopped for the same reason.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// mark.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		//
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while the track info
		// dialog is showing; otherwise the previous value is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist shell carrying folder, load mode, modes and owner class, hands it
	 * to the manager through setCurrentPlaylist, and asks the manager to fill it from the four
	 * resource arrays and save it to "Audio369696_playlist.json". The filled list comes back
	 * through a PLAYLIST_EXPANDED broadcast, where PlaylistManagerReceiver reads it with
	 * getCurrentPlaylist; startRefresh shows progress until then.
	 */
	private void expandPlaylist()
	{
		Intent service = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369696_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio369696" + "/" + "playlist_836796_647284_369696";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		//
		Audio369696_PlaylistManager.setCurrentPlaylist(expander.build());
		//
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369696_track_files);
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369696_track_titles);
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369696_track_descriptions);
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369696_track_types);
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369696" + "_playlist.json");
		service.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll index saved by savePosition (0 if none). Auto-play runs only when both a playlist and
	 * a service are present; otherwise onServiceConnected handles it later.
	 */
	private void updateAdapter()
	{
		if (recycler == null)
		{
			return;
		}
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369696));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		//
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist == null || audioService == null)
		{
			return;
		}
		//
		if (autoPlayTrack >= 0)
		{
			boolean isSame = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so this reads stopped OR (paused AND a different
			// playlist); a service that is playing anything is never interrupted.
			if (audioService.isStopped() || audioService.isPaused() && !isSame)
			{
				playTrack(autoPlayTrack);
			}
			// Clearing the index makes the requested track play at most once, even if
			// updateAdapter runs again after later broadcasts.
			autoPlayTrack = -1;
		}
		else
		{
			// Without a pending first-track request nothing more happens and playFirstPending
			// stays as it is.
			if (!playFirstPending)
			{
				return;
			}
			boolean isSame = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isSame)
			{
				playTrack(0);
			}
		}
		playFirstPending = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position means no valid row was clicked, so nothing is played.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		trackEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The activity's list moves to the chosen index first so the adapter's highlight follows. An
	 * intent is sent only when both an adapter item and a bound service exist; otherwise just the
	 * local index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			// The service is handed this activity's list before the play intent, so the
			// TRACK_INDEX extra refers to the same ordering the user clicked.
			audioService.setPlaylist(playlist);
			// startPosition is reset and auto-play turned off before each explicit play request, so
			// the service plays exactly the chosen index.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes the next refreshUi write the service's now-playing text
			// instead of keeping the old title.
			titleView = null;
			//
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshUi();
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference; everything below assumes
			// the AudioService it returns.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			//
			serviceBound = true;
			//
			refreshUi();
			isSeekBarAvailable();
			//
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			// Reconciles the two lists: an empty service list takes this activity's list; a
			// matching list is adopted from the service so both sides share one index and state,
			// and the adapter shows it; a different list stays with the service untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCachingEnabled());
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCachingEnabled());
					isCachingEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isCachingEnabled();
				// A pending auto-play track wins over the first-track request, and both flags are
				// cleared so neither fires again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
			//
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache file is switched to "audio_cache.dat" before "Audio369696_cache.dat" is
			// loaded and merged, so the merge lands in the shared file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			//
			cacheService.changeFile("audio_cache.dat");
			//
			cacheService.loadAndMerge("Audio369696_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			metadataLoader = null;
			isCachingEnabled();
		}
	};

	/**
	 * A named preferences file, so any activity opening the same name sees the same shuffle and
	 * repeat modes; the scroll index uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the indicator, stores the enum
	 * name under "REPEAT_MODE" with a synchronous commit and, if given, shows the message in the
	 * shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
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
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the local list when SHUFFLE is chosen, then the service's list only when the
	 * activity has no list or the two orders differ, so a list already in the new order is not
	 * shuffled twice. The mode is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		AudioService service = audioService;
		Playlist pl = (service == null) ? null : service.getPlaylist();
		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist)))
			{
				pl.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored name with OFF as default and parses it with valueOf, so a stored
	 * "ONE_TRACK" yields ONE_TRACK and an unknown name throws IllegalArgumentException. The
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the same playlist,
	 * service and SEQUENTIAL fallback chain.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// save the position of the visible list to preferences
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible (for example an empty list), so 0 is stored instead
			// and the next restore scrolls to the top.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", index);
					if (playlist != null)
					{
						// The player state name and current index are stored with the scroll index
						// in one commit.
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		//
		if (shareMenuEnabled)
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
		//
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entry matching the stored mode is checked:
		// SEQUENTIAL checks "off", any other shuffle mode checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					// An unexpected repeat mode falls through to OFF, so some entry is always
					// checked.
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
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before expanding so the list can return to it once the
			// new playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				trackEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes are applied only when a playlist exists; otherwise handled stays
				// false and the item goes to super.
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

			// Shuffle changes leave handled false, so after the mode is set the item is still
			// passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
			{
				// Prefers the service's now-playing text, skipped when it equals the no-track
				// string, followed by a space and the item's URI if shareable; with no service
				// track the local current item is formatted by getNowPlayingText, and an empty
				// result falls back to the app name.
				String msg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg += item1.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = getNowPlayingText(playlist.getCurrentItem());
				}
				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppStyle.getAppName(this, styleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylist()
	{
		// True only when a service is bound, a local list exists and the service holds a list
		// isSameAs treats as this one; buttons, receivers and the seek bar use it to decide
		// whether to act on the service.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions get no menu at all. Every entry uses the row position as its item id,
		// which onContextItemSelected reads back with getItemId, and the group id selects the
		// action.
		if (playlist == null || !(playlist.isValidIndex(position)))
		{
			return;
		}
		//
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6: track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Group 1: set as ringtone
		if (ringtoneEnabled && hasCellular())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		// Group 2: set as notification sound
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		// Group 3: set as alarm sound
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		// Group 4: share
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds a space and
	 * the URI when shareable, and wraps it in the listening_to string. Example: title "Rain",
	 * artist "A", no album, year "2001", no shareable URI gives "Rain (A, 2001)". With an empty
	 * title the URI alone, or an empty string, is wrapped.
	 */
	private String getNowPlayingText(AudioItem item)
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
				String url;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String title2 = title + " (";
					if (hasArtist)
					{
						title2 += artist;
						if (hasAlbum)
						{
							title2 += ", " + album;
						}
						if (hasYear)
						{
							title2 += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title2 += album;
						if (hasYear)
						{
							title2 += ", " + year;
						}
					}
					else if (hasYear)
					{
						title2 += year;
					}
					title = title2 + ")";
				}
				url = item.uri;
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += url;
				}
				text = title;
			}
			else
			{
				String url = item.uri;
				if (url == null || url.length() <= 0)
				{
					text = "";
				}
				else
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// An id of -1 did not come from this activity's context menu rows, so the selection goes
		// to super.
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				// Sound groups 1 to 3 first need write-settings permission; with it the storage
				// permission step follows, otherwise the settings screen is requested and
				// onActivityResult continues later.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(1, id);
					}
					else
					{
						requestWriteSettings(1, id);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(2, id);
					}
					else
					{
						requestWriteSettings(2, id);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(3, id);
					}
					else
					{
						requestWriteSettings(3, id);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					// Sharing a row builds the message from that row's item and an ACTION_SEND
					// text intent; a missing list or item shows an error toast instead.
					Intent intent = null;
					//
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							String msg = getNowPlayingText(item1);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, AppStyle.getAppName(this, styleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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

			case 6:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						// Selecting track info stores the item and opens the progress dialog;
						// onPrepareDialog for id 3 reads gettingTrackInfoItem and starts the
						// matching fetch task.
						item1.type.isLiveStream();
						gettingTrackInfoItem = item1;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					// Only cacheable, non-live items can be downloaded.
					if (item1 != null && item1.isCacheable() && !(item1.type.isLiveStream()))
					{
						// Separate request codes from next() keep the two PendingIntents apart, so
						// they do not replace each other's extras.
						int intentId = IdGenerator.next();
						Playlist savedPlaylist1 = playlist;
						String itemTitle = item1.title;
						// The play intent carries everything the service needs to start this track
						// later, including a PendingIntent that loads the saved playlist file; it
						// is wrapped as the retry intent run once the download completes.
						Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
						if (savedPlaylist1 != null)
						{
							playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", savedPlaylist1.id);
						}
						playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369696_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio369696_PlaylistManager.createLoadIntent(this, "Audio369696" + "_playlist.json");
						//
						playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent retry = PendingIntent.getService(this, intentId, playIntent, 0);
						if (retry != null)
						{
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the retry intent starts the
							// cache service.
							if (cacheService != null)
							{
								cacheService.enqueueDownload(item1.uri, false, true, retry);
							}
							else
							{
								Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null
									, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item1.uri);
								intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
								intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", retry);
								startService(intent);
							}
							trackEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null && item1.isCacheable() && !(item1.type.isLiveStream()))
					{
						// A plain download without autoplay, either through the bound cache
						// service or a DOWNLOAD intent with AUTOPLAY false.
						if (cacheService != null)
						{
							cacheService.download(item1.uri);
						}
						else
						{
							Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null
								, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item1.uri);
							intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one the selection is consumed and
			// nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;

			case 14:
				playTrack(id);
				trackEvent();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(id);
				trackEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null)
				{
					// A pause is sent only if this playlist is the service's and the index is
					// current.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent)
					{
						// Like the pause group, a stop is sent only when the chosen row is the
						// service's current track.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the playing track the service seeks to 0 and the cached progress is
					// reset; for any other track only the cached progress is reset, which needs a
					// bound cache service. The list is redrawn only when something changed.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrent)
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(id), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter<?> adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(id);
					if (item1 != null)
					{
						if (cacheService != null)
						{
							// A bound cache service deletes the cached file directly; otherwise a
							// DELETE intent starts the cache service with the item's URI.
							cacheService.deleteCached(item1.uri);
						}
						else
						{
							Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null
								, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports true, even when its preconditions stopped the action.
		return true;
	}

	/**
	 * The request code passed to requestPermissions is the sound type itself (1 to 3), so
	 * onRequestPermissionsResult can tell which sound to apply; pendingTrack supplies the index.
	 * When storage permission is already granted the sound is applied at once and the pending
	 * fields are cleared.
	 */
	private void requestStorageAndSet(final int type, final int trackIndex)
	{
		pendingType = type;
		pendingTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request)
					, (new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingType still equals type here because the dialog is
									// only shown after both fields were set above.
									ActivityCompat.requestPermissions(Audio369696.this
										, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
										, pendingType
									);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingTrack = -1;
									break;
							}
						}
					})
					, (new DialogInterface.OnCancelListener()
					{
						@SuppressWarnings("UnusedParameters")
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
						}
					}));
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this
					, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
					, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
					applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					applySound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which; the cancel listener covers
	 * back-press or outside taps, which also reset the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener
		, DialogInterface.OnCancelListener cancelListener)
	{
		(new android.app.AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}

	/**
	 * requestCode is the sound type chosen in requestStorageAndSet; a grant applies that sound to
	 * pendingTrack, and an empty result array (cancelled request) applies nothing. The pending
	 * fields are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[]
		, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult then checks the permission again and continues with pendingType and
	 * pendingTrack.
	 */
	private void requestWriteSettings(final int type, final int trackIndex)
	{
		pendingType = type;
		pendingTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request)
			, (new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrack = -1;
							break;
					}
				}
			})
			, (new DialogInterface.OnCancelListener()
			{
				@SuppressWarnings("UnusedParameters")
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}
			}));
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Below Android 6.0 write-settings access needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// check if we're running on Android 6.0 (M) or higher
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Used for live streams, which have stream info but no file tags.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
	{
		onTrackInfoLoaded(item, info, null);
	}

	// tags are the file's own, from an asset or remote file; null for a stream or unread tags
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo info, final TrackInfo tags)
	{
		// The task and item are cleared first so the progress dialog's cancel listener finds no
		// task to cancel once a result is in.
		infoTask = null;
		gettingTrackInfoItem = null;
		//
		if (handler != null)
		{
			// Dialog changes are posted to the handler so they run on the thread that created it,
			// whichever thread delivered the result.
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						//
						if (info != null && info != StreamInfo.empty())
						{
							String eol = System.getProperty("line.separator");
							if (info.getSongTitle().length() > 0)
							{
								trackInfoTitle = item.title + eol + eol + info.getSongTitle();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							//
							trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							trackInfoShoutcast += eol;
							trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							trackInfoShoutcast += eol;
							trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
							trackInfoShoutcast += eol;
							trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
							trackInfoShoutcast += eol;
							trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year come from the file's tags; without tags they are
						// blanked, so those sections of the dialog are hidden.
						trackInfoArtist = tags != null ? tags.artist : "";
						trackInfoAlbum = tags != null ? tags.album : "";
						trackInfoYear = tags != null ? tags.year : "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						// showingTrackInfo is set before showDialog(2), because onPrepareDialog
						// fills the sections only while it is true.
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				}
			)
			;
		}
	}

	private boolean isNewHtml(String s)
	{
		// False for a null URI; otherwise true whenever the URI differs from lastHtml.
		return s != null && !s.equals(lastHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset; OK and cancel both clear
			// showingTrackInfo.
			case 2: // track info
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null)
					;
				return new android.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@SuppressWarnings("UnusedParameters")
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@SuppressWarnings("UnusedParameters")
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();

			case 3: // track metadata
				// An indeterminate progress dialog; cancelling it cancels the running task and
				// removes the dialog so a later showDialog(3) builds a fresh one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		View heading;
		View line;
		TextView textView;
		//
		switch (id)
		{
			case 2: // track info
				// Each section (artist, album, year, stream, description) is shown with its
				// heading and divider only when its text is non-empty, and hidden together
				// otherwise; the title falls back to a no-title string.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					// Shoutcast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scroll view
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content; scrolling earlier would have no height to scroll
								// into.
								scrollView.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								)
								;
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: // track metadata
				// Preparing dialog 3 starts the fetch: live streams use RemoteTrackInfoTask when
				// the URI is new and otherwise report empty info at once; files use
				// AssetMetadataTask for assets and RemoteInfoTask for remote URIs. Each result
				// ends in onTrackInfoLoaded.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							//
							RemoteTrackInfoTask.ResultListener liveHandler = new RemoteTrackInfoTask.ResultListener()
							{
								@Override
								public void onResult(StreamInfo info)
								{
									Audio369696.this.onTrackInfoLoaded(item, info);
								}
							};
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(liveHandler);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							onTrackInfoLoaded(item, StreamInfo.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						final InfoCallback onTrackInfoLoadedHandler = new InfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								Audio369696.this.onTrackInfoLoaded(item, null, info);
							}
						};
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(onTrackInfoLoadedHandler);
							infoTask = task;
							try
							{
								String path = item.uri;
								// Asset paths are relative to the playlist folder, so a non-empty
								// folder is prefixed with a slash.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								infoTask = null;
								gettingTrackInfoItem = null;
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
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(onTrackInfoLoadedHandler);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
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
				break;
		}
	}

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
	 * Maps a RingtoneManager type to its label; any other value throws, so callers pass only
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String typeName(int type)
	{
		switch (type)
		{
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Permission is checked again instead of trusting resultCode; with it granted the
			// stored request moves on to the storage step, otherwise the pending request is
			// dropped.
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingTrack != -1)
					{
						requestStorageAndSet(pendingType, pendingTrack);
					}
				}
				else
				{
					pendingType = -1;
					pendingTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasCellular()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE returns
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applySound(final int trackIndex, final int type)
	{
		// Requires mounted external storage. An invalid index leaves item null and shows an error
		// toast; live streams, and ringtones on a device without a radio, are refused with a
		// toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
		// replies through the broadcasts SetRingtoneReceiver listens for.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this
							, getString(R.string.unable_to_set_live_stream, typeName(type))
							, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this
							, R.string.unable_to_set_ringtone_on_wifi
							, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type))
				, Toast.LENGTH_LONG).show();
		}
	}

	// button clicks (play, pause, repeat, shuffle)
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		//
		int id = view.getId();
		//
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the service this activity's list and its current index, or 0 without
				// a list, so the play button resumes whatever row is selected.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
				startService(intent);
				//
				trackEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it plays this list; otherwise only the
			// local index moves and the list is redrawn, without starting playback.
			if (isCurrentPlaylist())
			{
				Intent intent = new android.content.Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylist())
			{
				Intent intent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Any shuffle mode other than SEQUENTIAL counts as on, so the button turns it off.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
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

				default:
					break;
			}
		}
	}

	/**
	 * With the refresh item present its action view is expanded as a progress indicator; otherwise
	 * the request is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	void startRefresh()
	{
		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			refreshItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	/**
	 * Updates seek bar and current time from the service, then reschedules itself every 1000 ms
	 * only while playing; once paused or stopped the chain ends until refreshUi or a Playing
	 * broadcast posts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isSeekBarAvailable();
			}
		}
	};

	private void refreshUi()
	{
		// The seek bar is looked up again on every call because onStop clears the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		//
		if (audioService == null || !isCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			//
			RecyclerView.Adapter<?> adapter = recycler.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The service's title is written only when no title view was cached or the shown text
			// is missing or the no-track string, so error text or a title set by a broadcast is
			// kept.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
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
			{
				setTotalTime(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTime("0:00");
			}
			// Progress polling starts only during playback.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}
		//
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags act: the service seeks only when it plays this list, while the
				// time label follows the drag either way.
				if (fromUser && audioService != null)
				{
					if (isCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@SuppressWarnings("EmptyMethod")
			@Override
			public void onStartTrackingTouch(SeekBar arg0)
			{
			}

			@SuppressWarnings("EmptyMethod")
			@Override
			public void onStopTrackingTouch(SeekBar arg0)
			{
			}
		}); // OnSeekBarChangeListener
		setPlayButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load "Audio369696_playlist.json" with the given max age; success arrives
	 * as PLAYLIST_LOADED, failure as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long minFreshMillis)
	{
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.LOAD", null, this, Audio369696_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369696" + "_playlist.json");
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", minFreshMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.SAVE", null, this, Audio369696_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369696" + "_playlist.json");
		// The list is handed to the manager through its static slot before the SAVE intent starts,
		// because the intent carries only the file name.
		Audio369696_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to the playlist field first, so the isEqualTo check compares
		// the service's list with the new one. A different list (not isSameAs) is left in the
		// service unchanged. Otherwise the service's current track is located in the new list, by
		// item and then by URI. Example: the current item sat at index 4 of the old list and at 2
		// in the new one, so the new list is set to index 2.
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
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							servicePosition = newPlaylist.indexOf(item);
							if (servicePosition == -1)
							{
								servicePosition = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							servicePosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePosition))
					{
						newPlaylist.setCurrentIndex(servicePosition);
					}
				}
				// The new list inherits the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//
			if (!isCurrentPlaylist())
			{
				return;
			}
			//
			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
				intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing already shows the pause button, resets progress and time, and
					// takes the new now-playing text.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// Playing runs refreshUi, which sets duration, title and progress and
						// starts polling again.
						shouldRefreshUi();
						refreshUi();
						setPlayButtons(true);
						stopBlink();
						break;

					case Paused:
						setPlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					// Stopped may arrive after onStop cleared the seek bar, so it is looked up
					// again; a real title is blanked while the no-track text stays.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				//
				RecyclerView.Adapter<?> adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				isSeekBarAvailable();
				return;
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while stopped, a real title is replaced
				// by an empty one so the STATE_CHANGED handling for Stopped is not undone.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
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
				// The service's error message takes the title slot and stays until the next title
				// change.
				String err = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
				if (err != null)
				{
					setTrackTitle(err);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			//
			if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean restart = true;
				// && binds tighter than ||: restart is false with no service, or when the service
				// holds a non-null list that is not the current one; a null service list keeps
				// restart true.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					restart = false;
				}
				// keep the current modes when the playlist is replaced
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static current playlist holds the loaded list; a null value leaves
				// the screen unchanged.
				Playlist playlist1 = Audio369696_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null)
				{
					playlist = playlist1;
					//
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					//
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					//
					savePlaylist();
					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					//
					shouldRefreshUi();
					refreshUi();
					isSeekBarAvailable();
					//
					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
					isCachingEnabled();
				}
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, without the extra save because expandPlaylist
				// already asks the manager to save after expanding; the refresh progress stops in
				// every case.
				boolean restart = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					restart = false;
				}
				// keep the current modes when the playlist is replaced
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist1 = Audio369696_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null)
				{
					playlist = playlist1;
					//
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					//
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					//
					if (restart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCachingEnabled();
				}
				//
				stopRefresh();
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String code = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
				if (code != null)
				{
					// Only an expansion error stops the refresh progress; load and save errors
					// leave the screen unchanged.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view == null)
		{
			return;
		}
		// SHUFFLE keeps the drawable and takes the active colour; every other mode resets the
		// drawable and uses the inactive colour.
		switch (mode)
		{
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null)
		{
			return;
		}
		// ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the repeat drawable, both in the
		// active colour; OFF and anything else show the repeat drawable in the inactive colour.
		switch (mode)
		{
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void showToast(String text)
	{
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

	private void setPlayButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and the service plays this list; otherwise play
		// shows, so exactly one of the two is visible when both exist.
		boolean visible = (isPlaying && isCurrentPlaylist());
		//
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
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
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when no title view exists, because onSaveInstanceState saves
		// it and refreshUi and the receivers compare it with the no-track string.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	void stopBlink()
	{
		// Restores visibility after stopping so a blink never leaves the time label hidden; when
		// no time view has been found the timer keeps running.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean shouldRefreshUi()
	{
		return true;
	}

	private static boolean isSeekBarAvailable()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Runs in the background and reconciles the cache service's entries with the files on disk and
	 * with the service's playback state, returning whether any entry changed. It reads the owner's
	 * fields directly, so owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio369696 owner;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean dirty = false;
			Playlist playlist = owner.playlist;
			if (playlist != null && owner.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					// For a different list the empty item is compared instead of the service's
					// current item, and isCurrentItem is only used together with isSamePlaylist.
					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem serviceCurrentItem = (isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
					final int count = owner.playlist.size();
					// The loop checks isCancelled before each item, so cancel in onStop ends the
					// pass at the next track.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameAs(serviceCurrentItem);
							if (owner.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A cached flag without a file on disk is cleared; a DOWNLOADED
								// entry gains the flag when its file exists and is reset to NONE
								// when it does not, and both count as a change.
								if (cacheItem.cached)
								{
									if (!cacheExists(owner, cacheEnabled, cacheItem))
									{
										owner.cacheService.setFlag(uri, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheExists(owner, cacheEnabled, cacheItem))
									{
										owner.cacheService.setFlag(uri, true);
									}
									else
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live items start
								// downloading; PLAYING or STREAMING entries that are not the
								// service's current track become STOPPED.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isSamePlaylist || !isCurrentItem)
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The service's current track in this list gets STREAMING, PLAYING or
							// PAUSED from the live service state.
							if (isSamePlaylist && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run, since no playback state is
					// available.
					final int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (owner.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (!cacheExists(owner, cacheEnabled, cacheItem))
									{
										owner.cacheService.setFlag(uri, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheExists(owner, cacheEnabled, cacheItem))
									{
										owner.cacheService.setFlag(uri, true);
									}
									else
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(dirty);
		}

		/**
		 * False when caching is off, no cache service is bound or the entry has no file name;
		 * otherwise true only if the file exists at the service's path for that name.
		 */
		private boolean cacheExists(Audio369696 activity, boolean cacheEnabled, CacheItem cacheItem)
		{
			boolean exists;
			if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
			{
				exists = new File(activity.cacheService.getPath(cacheItem.fileName)).exists();
			}
			else
			{
				exists = false;
			}
			return exists;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only for an uncancelled pass that changed entries and while the
			// owner still has its list view.
			if (!isCancelled() && result && owner.recycler != null)
			{
				RecyclerView.Adapter<?> adapter = owner.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

// EOF
