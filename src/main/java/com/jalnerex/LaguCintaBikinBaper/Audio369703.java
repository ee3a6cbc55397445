/*
 * Runs a playlist screen that shows audio tracks in a RecyclerView and controls playback through a
 * bound AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Audio369703_PlaylistManager to load or expand a saved one. The manager answers through local
 * broadcasts that PlaylistManagerReceiver handles: it installs the playlist, reconciles it with
 * the service's playlist in syncServicePlaylist and redraws the list. onStart binds the service
 * and registers the receivers, and onStop undoes both, so service broadcasts only reach the screen
 * while it is visible. Ringtone, notification and alarm actions first pass the write-settings
 * check and then the storage-permission check, and only then does setAsRingtone start
 * SetRingtoneService.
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

public class Audio369703 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Preference keys
	private static final String PLAYER_STATE = "playerState";
	/**
	 * savePlaylistPosition writes these keys to the activity-private preferences.
	 * refreshPlaylistView reads LIST_INDEX back to restore the list's scroll position.
	 */
	private static final String CURRENT_TRACK = "currentTrack";

	private static final String LIST_INDEX = "listIndex";


	// Dialogs
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this dialog id is what starts a metadata fetch, because onPrepareDialog starts the
	 * task for trackInfoItem. DIALOG_TRACK_INFO later shows the result.
	 */
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * In the context menu, the group id selects the action and the item id carries the playlist
	 * position. onContextItemSelected switches on the group and passes the item id on as the track
	 * index.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_STREAM_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_CACHED = 19;

	// Permission request codes
	private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
	/**
	 * The three ringtone codes are used both as ActivityCompat request codes and as
	 * pendingPermissionRequest values, and onRequestPermissionsResult matches them.
	 * SETTINGS_PERMISSION_REQUEST is the result code for the system write-settings screen, which
	 * onActivityResult matches.
	 */
	private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
	private static final int SETTINGS_PERMISSION_REQUEST = 50;


	// Track info
	int trackInfoScrollY;
	/**
	 * These fields hold the text the track info dialog shows. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
	 * them. A non-null trackInfoItem means a fetch is pending, and trackInfoTaskRunning keeps the
	 * task so that it can be cancelled.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTaskRunning;

	// Handler
	private final Handler handler = new Handler();

	// Playlist
	private Playlist playlist;
	private MetadataLoader playlistPresenter;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Track info
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open. The dialog's OK and cancel handlers clear it.
	 * Saving it lets onCreate treat a restored dialog as pending, which forces a fresh playlist
	 * load with a max age of 0.
	 */
	boolean showingTrackInfo;

	// UI
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	View trackInfoView;

	// State variables
	private int normalColor = 0xDFFFFFFF;
	/**
	 * Both colours start as the same ARGB value until applyThemeColors replaces them. normalColor
	 * tints active controls, and accentColor tints the shuffle and repeat indicators while they
	 * are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * bindingInProgress stops onStart from calling bindService again while a connection is still
	 * pending. onStop resets both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean playlistExpandable;
	/**
	 * These remember which sound type and which track position are waiting on a permission, across
	 * the asynchronous dialogs and system screens. -1 means nothing is pending. Each end of the
	 * flow (grant, deny, cancel, result) resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAction = -1;
	/**
	 * Starts at -1 and is filled once in onCreate from AppStyle.getSourceId. It is then passed to
	 * AppStyle.getAppName to build the fallback share text.
	 */
	int iconSize = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private int toolbarSwatchColor;
	private int lastRotation = -1;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Comes from the "AutoPlayTrack" intent extra, and -1 means none. It is used once, by
	 * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
	 * service, and is then reset so that the track is not restarted.
	 */
	private int pendingAutoPlayIndex = -1;
	private boolean autoPlayPending;
	/**
	 * Set true when the activity is handing over a retained instance for a configuration change,
	 * and cleared again in every onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
	 * removed. showRefreshItem and hideRefreshItem fall back on startProgressWhenReady while it is
	 * null.
	 */
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Services
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private Toast toast = null;

	// Service connections
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only carries a reference to the service, so the cast recovers the
			// instance. The shared cache file is selected first, and then this screen's own cache
			// file is loaded and merged into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio369703_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistPresenter = null;
		}
	};
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Connection callback that brings the screen in line with the service's current state
			// and playlist before any pending auto-play is run.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The service may already be playing from an earlier session. Refreshing here shows
			// its position and state at once instead of waiting for the next broadcast.
			updateSeekBarAndControls();

			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkRunnable != null) {
						blinkRunnable.stop();
					}
				}
			}

			// Reconciles the two playlists. A service with no playlist is given ours. A service
			// holding a playlist with the same identity (isSameAs) is kept, and we adopt its
			// instance so the current index and shuffle order match what is playing. In any other
			// case the service's playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// refresh the adapter
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play runs only after the playlists are reconciled, so playTrackAt hands the
				// service the right playlist. A specific index takes precedence over the
				// start-from-the-top flag.
				if (pendingAutoPlayIndex >= 0) {
					playTrackAt(pendingAutoPlayIndex);
					pendingAutoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending){
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Blink handler for the current time view
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips blinkVisible. Starting from false, the first tick hides the
			// current-time view and the next shows it again, which gives an on/off blink for as
			// long as the timer runs.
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
	private boolean blinkVisible = false;

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker with the key "material" to decide whether the parent
		// screen can be navigated to.
		return sDefaultHelper.isReachable(this, "material");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369703_activity_title);
	}

	/**
	 * One checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityParentChecker sDefaultHelper = new AndromoActivity.ActivityParentChecker();

	private static boolean enabled = true;

	/**
	 * Builds the analytics event prefix. "Audio" lower-cased gives "audio", and appending "_event"
	 * gives "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/** {@inheritDoc} */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the toolbar
		setToolbarTitle(R.string.Audio369703_activity_title);

		// Inflate the music controls from their ViewStub
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub. With an inflated id of View.NO_ID, the
		// inflated root keeps the id from its layout instead of taking one from the stub. If
		// inflation returns null, the stub is hidden.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields, so setPlayButtonsVisible can look them up lazily
		// later. Every button uses this activity as its listener, and onClick dispatches on the
		// view id.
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

		// Get the list of items
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// iconSize is computed only once. A recreated instance starts again from -1 and recomputes
		// it here.
		if (iconSize == -1) {
			iconSize = AppStyle.getSourceId(this);
		}

		// If there's a bundle, use it to restore the dialog's state
		boolean handledDialog;

		// Restores dialog and status state. handledDialog becomes true if the info dialog was
		// showing or a metadata fetch was pending, and that later forces a load with a max age of
		// 0.
		if (savedInstanceState != null) {
			handledDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = handledDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				handledDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			handledDialog = false;
		}

		// An "AutoPlayTrack" index asks for that track to start once both the playlist and the
		// service are ready. The default of -1 disables auto-play.
		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no second request is started. Only a
		// fresh start recomputes whether the playlist is expandable, and an expansion in progress
		// brings the refresh progress indicator back.
		if (Audio369703_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio369703_track_types,
					R.array.Audio369703_track_files);
				needRefreshAction	= playlistExpandable;
			}
			if (Audio369703_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369703_track_types,
				R.array.Audio369703_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The maximum age of the saved playlist: 86,400,000 ms equals 24 × 60 × 60 × 1000,
				// which is one day. A restored info dialog or pending fetch asks for 0 instead,
				// which demands a fresh copy.
				long maxAge;
				if (showingTrackInfo || handledDialog) {
					maxAge = 0;
				} else {
					maxAge = 86400000L;
				}

				// ask the playlist manager to load the saved playlist
				loadPlaylist(maxAge);
			} else {
				// build a new playlist from the local track list and refresh the list view.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A playlist that is not expandable is built synchronously from the title, file,
				// description and type arrays, with no round trip through the manager. The folder
				// is the asset path prefix that onPrepareDialog later joins to each track uri.
				expander.folder = "Audio369703/playlist_836796_647284_369703";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio369703_track_files,
					R.array.Audio369703_track_titles, R.array.Audio369703_track_descriptions,
					R.array.Audio369703_track_types);
				// Shuffle and repeat come from the stored preferences, so the user's last choice
				// survives the rebuild.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The class name acts as the playlist id that isSameAs() and the service use to
				// recognise this activity's playlist.
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}

		// Volume keys control music when this activity is active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup the Ad view
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Record the initial rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// A value of -1 tells applyThemeColors to take the colours from the toolbar theme, because
		// no palette swatch exists yet.
		applyThemeColors(-1);
	}

	/** {@inheritDoc} */
	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into the same content layout that onCreate uses, for the delayed-load case.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	/** {@inheritDoc} */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
		// -1 means no swatch was found, so the controls keep their current background. The theme
		// colours are reapplied either way with the status bar colour given.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(statusBarColor);
	}

	/**
	 * Works out normalColor, from the toolbar theme's foreground when statusBarColor is -1 and
	 * from statusBarColor otherwise. accentColor is derived from it as the theme's inactive
	 * colour. Both are then applied as SRC_IN tints and text colours to every control found.
	 */
	private void applyThemeColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = statusBarColor;
		}
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
				normalColor);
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
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onUserLeaveHint() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		// Binds with an explicit intent using the START action. The check on both flags keeps a
		// restart from binding twice while an earlier bind is still connecting.
		super.onStart();

		// Bind to the audio service with an explicit intent.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent audioServiceIntent =
				new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if it is null. onStop unregisters each one
		// and sets it to null, so every onStart registers exactly one fresh set with the local
		// broadcast manager.
		if (audioServiceReceiver == null) {
		    IntentFilter audioFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
		    audioFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    audioFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
		    audioFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
		    audioFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
		    audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
		    IntentFilter setRingtoneFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
		    setRingtoneFilter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
		    setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
		    IntentFilter playlistFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Runs before the connection completes as well. With audioService still null it puts the
		// controls into the idle "no track" state.
		updateSeekBarAndControls();
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		// While the activity was stopped, the manager may have finished an expansion or a save.
		// EXPANDED triggers a new expansion, and SAVED reloads the saved file with the one-day max
		// age.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio369703_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Stores the scroll position and player state on every pause, so that refreshPlaylistView
		// can scroll back after a restart.
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so that two writes
		// to the playlist file do not overlap.
		if (playlistExpandable) {
			if (!Audio369703_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling with interruption also stops the per-track loop in doInBackground, which
		// checks isCancelled on every iteration.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these cached views makes the next setStatusText or updateSeekBarAndControls
		// look them up again. It also stops seekBarUpdater, whose null check then skips the update
		// and does not reschedule.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// Cancels any pending metadata fetch and stops the blink timer so that neither keeps
		// running on a destroyed activity.
		if (trackInfoTaskRunning != null) {
			trackInfoTaskRunning.cancel(true);
			trackInfoTaskRunning = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (blinkRunnable != null) blinkRunnable.stop();
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated with a retained instance. onPause sets the
		// flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Call the superclass implementation
		super.onSaveInstanceState(savedInstanceState);

		// Add custom implementation, as needed.
		if (trackInfoItem != null) {
			// The pending fetch item is saved so that onCreate can tell a fetch was in flight and
			// ask for a fresh playlist.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is visible. Otherwise the key is
		// left out, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass implementation first.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the manager an EXPAND request. The manager's current playlist is first set to an empty
	 * playlist that has this screen's folder, modes and owner. The intent then carries the
	 * resource array ids to expand from and the JSON file to save to afterwards. The refresh
	 * progress indicator stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio369703_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio369703/playlist_836796_647284_369703";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio369703_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369703_track_files);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369703_track_titles);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369703_track_descriptions);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369703_track_types);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369703_playlist.json");
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Shows the playlist in the RecyclerView, restores the saved scroll position and runs any
	 * pending auto-play. The adapter is created once and later only given the new playlist, so the
	 * view keeps its adapter across reloads.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Get an adapter for the playlist
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369703);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// LIST_INDEX defaults to 0, so without a saved position the list opens at the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play starts only if the service is stopped, or paused on a different playlist, so
		// an active session for this playlist is never restarted. For example, a service paused on
		// this same playlist leaves pendingAutoPlayIndex unused, but it is still reset to -1.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				boolean serviceIsPlayingPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
					playTrackAt(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !serviceIsPlayingPlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	* Plays the playlist item the user clicked on.
	* @param position
	*/
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; RecyclerView reports -1 when an item no longer has a
		// position.
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist cursor first, then looks up the item through the adapter. Nothing is sent
	 * unless both the item and the service exist. The playlist is handed over before the play
	 * intent so that the service resolves TRACK_INDEX against the same list.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The track is sent with startService and not only through the binding, so the service
			// is started as well as bound and keeps running after onStop unbinds.
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			playIntent.putExtra(
				"com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
				index);
			startService(playIntent);
			// Setting this to null makes the next updateSeekBarAndControls take the now-playing
			// text from the service.
			trackTitleView = null;
			// If no connection exists yet, the play intent doubles as the bind intent, and
			// onServiceConnected refreshes the controls once it connects.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndControls();
			}
		}
	}

	/**
	 * A named preferences file for shuffle and repeat. Unlike getPreferences(MODE_PRIVATE), which
	 * belongs to this activity alone, any component that opens this name reads the same values.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, redraws the icon and stores the
	 * enum name with commit, which writes synchronously. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Shuffles the local playlist and then the service's playlist. The local variable hides the
	 * field, so this.playlist is the activity's list. A service playlist whose order already
	 * matches the local one (hasSameOrder) is not reshuffled, which keeps the two in the same
	 * order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist = audioService != null? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!playlist.hasSameOrder(this.playlist)) {
						playlist.shuffle();
					}
				} else {
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Reads the stored name with OFF as the default. valueOf never returns null, so the fallbacks
	 * to the playlist, the service or OFF apply only when getPreferences2 returns null. A stored
	 * string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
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

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default. The menus and indicators all
	 * read the mode through here, so the stored preference is what they show.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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
	 * Uses the first fully visible row. -1, reported when no row is completely visible or the list
	 * is empty, is stored as 0.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and checks the submenu entries for the stored shuffle and
		// repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the Off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int menuId
					 = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int itemId;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text is built in order of preference: the service's now-playing text plus
				// the item's shareable uri, then the playlist's current item, then the app name.
				// For example, "Song" with a shareable uri becomes the listening_to text for
				// "Song", followed by a space and the uri.
				String shareBody = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
						&& !text.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, text);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareBody.length() > 0) {
							shareBody += " ";
						}
						shareBody += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareBody = getListeningToText(playlist.getCurrentItem());
				}

				if (shareBody.length() == 0) {
					shareBody = getString(R.string.listening_to,
						AppStyle.getAppName(this, iconSize));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent =
						new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// The shuffle cases leave handled false, so the final return also passes them to
			// super.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This entry only shows the "no current track" toast; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expanding, so refreshPlaylistView can scroll
			// back to it when the expanded playlist arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Gate used throughout the screen: true only when there is a service and a playlist, and the
	 * service's playlist has the same identity as ours. Controls and broadcasts are ignored for
	 * playback of some other playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/** {@inheritDoc} */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Adds entries only for valid positions. The ringtone entry also requires telephony
		// (isPhoneCapable). The share, sound and alarm entries depend on their enabled flags.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is treated as no item. Every other id returns true at the end, even when the branch
		// found nothing to do.
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != MENU_GROUP_TRACK_INFO) {
				Intent intent = null;
				boolean changed = false;
				switch (groupId) {
					case MENU_GROUP_RINGTONE:
						if (ringtoneEnabled) {
							// If the app may already write system settings, the flow goes straight
							// to the storage permission. Otherwise the user is first sent to the
							// settings screen, and onActivityResult resumes with
							// requestStoragePermission.
							if (canWriteSettings()) {
								requestStoragePermission(PERMISSION_REQUEST_FOR_RINGTONE, itemId);
								break;
							}
							requestSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, itemId);
						}
						break;
					case MENU_GROUP_NOTIFICATION_SOUND:
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(PERMISSION_REQUEST_FOR_NOTIFICATION, itemId);
								break;
							}
							requestSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, itemId);
						}
						break;
					case MENU_GROUP_ALARM_SOUND:
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								requestStoragePermission(PERMISSION_REQUEST_FOR_ALARM, itemId);
								break;
							}
							requestSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, itemId);
						}
						break;
					case MENU_GROUP_SHARE:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem trackItem = playlist.getItem(itemId);
								if (trackItem != null) {
									String shareBody = getListeningToText(trackItem);
									if (shareBody.length() == 0) {
										shareBody = getString(R.string.listening_to,
											AppStyle.getAppName(this, iconSize));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareBody);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					default:
						switch (groupId) {
							case MENU_GROUP_DOWNLOAD_AND_PLAY:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(itemId);
									if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										// Starts a download whose completion fires a PendingIntent
										// to play the track. Each PendingIntent gets a new request
										// code from IdGenerator, because PendingIntents that
										// differ only in extras would otherwise be matched to one
										// another and reused.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String title = trackItem.title;
										Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY",
											null, this, AudioService.class);
										playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID",
												currentPlaylist.id);
										}
										playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX",
											Audio369703_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
										}
										// A nested PendingIntent lets the service reload this
										// screen's saved playlist file when it needs the list
										// behind PLAYLIST_ID.
										Intent loadIntent = Audio369703_PlaylistManager.createLoadIntent(this,
											"Audio369703_playlist.json");
										playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoPlayIntent != null) {
											// With a service reference the download is queued
											// directly. Otherwise the same request, carrying
											// FROM_URI, AUTOPLAY and AUTOPLAY_INTENT, is sent to
											// AudioCacheService as a DOWNLOAD intent.
											if (audioCacheService != null) {
												audioCacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
											} else {
												Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", trackItem.uri);
												downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
												downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
												startService(downloadIntent);
											}
											getEventPrefix();
											getActivityTitleForAnalytics();
										} else {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										}
									}
								}
								break;
							case MENU_GROUP_DOWNLOAD:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(itemId);
									if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(trackItem.uri);
										} else {
											Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", trackItem.uri);
											downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
											startService(downloadIntent);
										}
									}
								}
								break;
							case MENU_GROUP_CANCEL_DOWNLOAD:
								// Cancelling needs the service reference; there is no intent
								// fallback for this action.
								if (playlist != null && audioCacheService != null) {
									AudioItem trackItem = playlist.getItem(itemId);
									if (trackItem != null) {
										audioCacheService.cancelDownload(trackItem.uri);
									}
								}
								break;
							case MENU_GROUP_PLAY_TRACK:
								playTrackAt(itemId);
								getEventPrefix();
								getActivityTitleForAnalytics();
								break;
							case MENU_GROUP_STREAM_TRACK:
								playTrackAt(itemId);
								getEventPrefix();
								getActivityTitleForAnalytics();
								break;
							// Pause and stop apply only when the service is playing our playlist
							// and this row is its current track.
							case MENU_GROUP_PAUSE:
								if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass()));
								}
								break;
							case MENU_GROUP_STOP:
								if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
								}
								break;
							// For the track now playing in the service, restarting seeks to 0 and
							// clears its stored progress. For any other track, only the stored
							// progress is cleared, when audioCacheService is set. The list is
							// redrawn only if something changed.
							case MENU_GROUP_RESTART:
								if (audioService != null && playlist != null) {
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.startPosition = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress2(playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;
							case MENU_GROUP_DELETE_CACHED:
								if (playlist != null) {
									AudioItem trackItem = playlist.getItem(itemId);
									if (trackItem != null) {
										if (audioCacheService != null) {
											audioCacheService.deleteCached(trackItem.uri);
										} else {
											Intent deleteIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
											deleteIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", trackItem.uri);
											startService(deleteIntent);
										}
									}
								}
								break;
							default:
								return super.onContextItemSelected(item);
						}
						break;
				}
			} else if (playlist != null) {
				// Storing the item before showDialog matters, because onPrepareDialog for the
				// progress dialog reads trackInfoItem to choose and start the fetch.
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					trackItem.type.isLiveStream();
					trackInfoItem = trackItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// Applies a loaded playlist to the audio service, keeping the current track position when possible
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Callers assign the field before calling, so playlist and loadedPlaylist are the same
		// object here. A service playing some other playlist (not equal, and not isSameAs the
		// loaded one) is left untouched.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// the same program! Get its position.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item still matches the current
					// item. Otherwise the current item is looked up in the loaded list, by object
					// and then by uri. For example, if index 3 now holds a different track and the
					// current track sits at 5, the loaded playlist's cursor moves to 5.
					if (index == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							// With no current item the index stays -1, and the isValidIndex check
							// below then leaves the loaded playlist's current index unchanged.
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state before it replaces the
				// service's list. With no service playlist it is handed over as it stands.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the controls from service broadcasts. Every broadcast is dropped unless the service
	 * is playing our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");

				intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
				// Preparing resets the time to 0:00 and starts the blink, Paused stops the blink,
				// Playing restarts seek polling, and Stopped resets the seek bar and clears the
				// status unless it reads "no track". The list is redrawn after every state change.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkRunnable != null) {
							blinkRunnable.stop();
						}
						break;
					case Playing:
						updateSeekBarAndControls();
						setPlayButtonsVisible(true);
						startTitleBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayButtonsVisible(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
				// The position update uses the cached seek bar only; after onStop has set it to
				// null, updates are skipped until the controls are refreshed.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". When the service is stopped and the status was
				// already cleared, new text is blanked. For example, after Stopped sets "" a later
				// "Song" arrives, and "" is not "no track", so the label stays empty.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setStatusText(text);
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
				// Service errors replace the status line. An intent without a message leaves the
				// status as it was.
				String error = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Handles replies from Audio369703_PlaylistManager: loaded and expanded playlists are
	 * installed, a failed load falls back to expansion, and an expansion error turns off the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Called when the BroadcastReceiver gets an Intent it's registered to receive
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before the field is replaced, because afterwards isSameAs would compare
				// against the new list.
				boolean serviceIsPlayingPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// The stored modes override whatever the loaded file contained, so the user's
				// current choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio369703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After the merge the playlist is saved again, and if the service had no
					// playlist or ours it is given the new instance.
					savePlaylist();
					if (serviceIsPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndControls();

					if (audioService != null) {
						if (isServicePlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkRunnable != null) {
									blinkRunnable.stop();
								}
							}
						}
					}
				}

			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Falls back to building the playlist from the resource arrays through an
				// expansion.
				expandPlaylist();
			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingPlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio369703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceIsPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// This branch has no explicit save; expandPlaylist asked the manager to save after
				// expanding.
				hideRefreshItem();

			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with valueOf. Of the error statuses, only
				// ERROR_EXPANDING changes the screen, by hiding the refresh progress.
				String statusStr = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 (M), writing system settings is granted at install time, so the check
		// returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Second step of the ringtone flow, after the write-settings check. If storage permission is
	 * missing, it shows a rationale dialog or requests the permission directly. If the permission
	 * is already granted, it calls setAsRingtone at once with the position just stored.
	 */
	private void requestStoragePermission(int requestId, int itemId) {
		// Remember the pending operation until the permission is granted
		pendingPermissionRequest = requestId;
		pendingPermissionAction = itemId;

		// Check if we have writeStorage permission
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								// A positive answer requests the permission with the stored code,
								// and onRequestPermissionsResult continues the flow.
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio369703.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionAction = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingPermissionRequest = -1;
							pendingPermissionAction = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			switch (requestId) {
				case PERMISSION_REQUEST_FOR_RINGTONE:
					setAsRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_FOR_NOTIFICATION:
					setAsRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_FOR_ALARM:
					setAsRingtone(pendingPermissionAction,
						RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// An empty grantResults array, as for a cancelled request, does nothing. Each granted
			// code maps to its RingtoneManager type.
			case PERMISSION_REQUEST_FOR_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_FOR_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_FOR_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, including codes passed on to super.
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * First step of the ringtone flow when writing settings is not allowed. A positive answer
	 * opens the system screen for this package, and its result returns to onActivityResult under
	 * SETTINGS_PERMISSION_REQUEST.
	 */
	private void requestSettingsPermission(int requestId, int itemId) {
		// Remember the pending operation until the permission is granted
		pendingPermissionRequest = requestId;
		pendingPermissionAction = itemId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Invoke Settings app to perform action
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
							startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionAction = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingPermissionRequest = -1;
					pendingPermissionAction = -1;
				}
			});
	}

	/**
	 * Clears the fetch state so that another fetch can start, then posts the dialog work to the UI
	 * thread. Artist, album and year are always empty here, so onPrepareDialog hides those
	 * sections.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTaskRunning = null;
		trackInfoItem = null;

		// Use the handler to switch back to the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String title, text;
					// With stream info present, a song title is appended after two line breaks.
					// Five stat lines follow, joined by the line separator, and a status of 0
					// reads as offline. Null or StreamInfo.empty() gives the item title alone and
					// no stats text.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String eol = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							title = item.title + eol + eol + streamInfo.getSongTitle();
						} else {
							title = item.title;
						}
						final String statusStr = streamInfo.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
						final String listenersStr = getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners,
							streamInfo.uniqueListeners);
						final String peakListenersStr = getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners);
						final String maxListenersStr = getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners);
						final String bitrateStr = getString(R.string.metadata_bitrate,
							streamInfo.bitrate);
						text = statusStr + eol + listenersStr + eol + peakListenersStr + eol
							+ maxListenersStr + eol + bitrateStr;
					} else {
						title = item.title;
						text = "";
					}
					final String artist = "";
					final String album = "";
					final String year = "";

					trackInfoTitle = title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = text;
					trackInfoDescription = item.description;
					// A new dialog opens scrolled to the top. Only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	// The tag callbacks (TrackInfoCallback, TrackInfoErrorRunnable) drop the finished fetch, as showTrackInfo does
	void removeTrackInfoDownloader() {
		trackInfoTaskRunning = null;
		trackInfoItem = null;
	}

	// A new track info dialog opens at its top; onPrepareDialog fills its views
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null uri and for the uri held in lastBadHtml, in which case onPrepareDialog
	 * shows empty info instead of fetching it.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, writing settings is checked again. If it is now allowed
		// and a request is pending, the flow continues to the storage step; otherwise the pending
		// pair is cleared.
		if (requestCode == SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionAction);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The dialog view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this)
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
					break;
		
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancelling during a fetch cancels the task and removes the managed
							// dialog. The next showDialog then builds it again instead of reusing
							// this one.
							if (trackInfoTaskRunning != null) {
								trackInfoTaskRunning.cancel(true);
								trackInfoTaskRunning = null;
								trackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/** {@inheritDoc} */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether the text is non-empty. A missing title shows the "no title" string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View v = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					TextView t = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					t = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					t = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					t = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until after layout, so scrollTo
								// applies to the measured content. For example, a description
								// scrolled to 240 before rotation opens again at 240.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
				if (trackInfoItem != null) {
					// start a task to get the track info data
					AudioItem item = trackInfoItem;

					// Three kinds of fetch are used. A non-live asset is read through a file
					// descriptor from the app's assets. A non-live remote item uses RemoteInfoTask
					// on its uri. A live stream uses RemoteTrackInfoTask, unless isNewTrackInfo
					// rejects the uri.
					if (!item.type.isLiveStream()) {
						trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask newTask = new AssetMetadataTask(callback);
							trackInfoTaskRunning = newTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is the playlist folder, a slash and the item uri;
								// with no folder or an empty one it is just the uri.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

								AssetFileDescriptor afd = getAssets().openFd(path);
								newTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and an
								// error runnable is posted, which keeps the screen from waiting on
								// a task that never runs.
								e.printStackTrace();
								trackInfoTaskRunning = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTaskRunning = task;
							task.execute(new String[]{item.uri});
						}
					} else {
						if (isNewTrackInfo(item.uri)) {
							trackInfoItem = item;
							OnlineTrackInfoCallback callback
								= new OnlineTrackInfoCallback(this, item);
							RemoteTrackInfoTask trackInfoTask
								= new RemoteTrackInfoTask(callback);
							trackInfoTaskRunning = trackInfoTask;
							trackInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
				} else {
					// With no pending item, NoTrackRunnable is posted to the handler instead of
					// starting a fetch.
					if (handler != null) {
						handler.post(new NoTrackRunnable(this));
					}
				}
		
				break;

			default:
				break;
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows a toast and stops. On success
	 * SetRingtoneService is started, and its result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}

		if (mExternalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			// Any type other than the three RingtoneManager constants throws
			// IllegalArgumentException; every caller shown passes one of the three.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Adds the non-empty artist, album and year in parentheses after the title, separated by
	 * commas. For example, "Song", "A" and "2001" with no album give "Song (A, 2001)". A shareable
	 * uri is appended after a space. Without a title the uri alone is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getListeningToText(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					description = title;
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				} else {
					description = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	* Handles clicks on the music control buttons. Playback commands are
	* sent to the audio service as explicit intents.
	*/
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
	
			// Play hands the service our playlist and starts the current index, or 0 when there is
			// no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra(
						"com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX",
						playlist != null? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
						"com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE",
						0);
					startService(playIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
							startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on our playlist, it moves to the previous track. Otherwise
				// only the local cursor moves and the list is redrawn, without starting playback.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes. The repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				switch (currentRepeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expanding the refresh action view shows the progress indicator. If the menu does not exist
	 * yet, the request is recorded, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem()  {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Background check that brings the cache service's entries in line with the files on disk and
	 * with playback state. It returns whether anything changed, and onPostExecute then redraws the
	 * list. activity has to be assigned before execute, because doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/** {@inheritDoc} */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			CacheItem item;
			AudioItem trackItem;
			CacheItem.CacheState currentState;
			String fromUri;
			boolean autoCacheEnabled,
				cacheEnabled,
				songMatches,
				cachedFileAvailable;
			if (activity.playlist != null && activity.audioCacheService != null) {
				cacheEnabled = CacheSettings.isCacheEnabled();
				autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item. Every state update for the current track also requires
					// songMatches.
					songMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = songMatches
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							fromUri = trackItem.uri;
							boolean trackMatches = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(fromUri)) {
								item = activity.audioCacheService.getItem(fromUri);
								// A cached entry whose file is missing, or whose cache is
								// disabled, loses its cached flag. A DOWNLOADED entry is flagged
								// cached if its file exists and is reset to NONE otherwise.
								if (item.cached) {
									// if cache is disabled, stop getting it from there.
									if (!cacheEnabled
										|| activity.audioCacheService == null
										|| item.fileName == null
										|| item.fileName.length() == 0) {
										cachedFileAvailable = false;
									} else {
										cachedFileAvailable =
											new File(activity.audioCacheService.getPath(item.fileName)).exists();
									}
									if (!cachedFileAvailable) {
										activity.audioCacheService.setFlag(fromUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// if cache is disabled, stop getting it from there.
									if (!cacheEnabled
										|| activity.audioCacheService == null
										|| item.fileName == null
										|| item.fileName.length() == 0) {
										cachedFileAvailable = false;
									} else {
										cachedFileAvailable =
											new File(activity.audioCacheService.getPath(item.fileName)).exists();
									}
									if (cachedFileAvailable) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Restart queued downloads
								currentState = item.state;
								// With auto-download on, queued cacheable non-live tracks are
								// downloaded again. An entry left in PLAYING or STREAMING that is
								// no longer the service's current track is marked STOPPED.
								if (autoCacheEnabled
									&& currentState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								} else if (
									(currentState == CacheItem.CacheState.PLAYING
									|| currentState == CacheItem.CacheState.STREAMING)
									&& (!songMatches || !trackMatches)) { 
									// Must reset the state of currently playing item if playback has stopped
									activity.audioCacheService.setState(fromUri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match what the service reports. A stopped service leaves its state
							// unchanged.
							if (songMatches && trackMatches) {
								// Set the state of the currently playing item if playback has changed state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(fromUri,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(fromUri,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(fromUri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file checks run; playback states are left
					// alone.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							fromUri = trackItem.uri;
							if (activity.audioCacheService.hasEntry(fromUri)) {
								item = activity.audioCacheService.getItem(fromUri);
								if (item.cached) {
									// if cache is disabled, stop getting it from there.
									if (!cacheEnabled
										|| activity.audioCacheService == null
										|| item.fileName == null
										|| item.fileName.length() == 0) {
										cachedFileAvailable = false;
									} else {
										cachedFileAvailable =
											new File(activity.audioCacheService.getPath(item.fileName)).exists();
									}
									if (!cachedFileAvailable) {
										activity.audioCacheService.setFlag(fromUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// if cache is disabled, stop getting it from there.
									if (!cacheEnabled
										|| activity.audioCacheService == null
										|| item.fileName == null
										|| item.fileName.length() == 0) {
										cachedFileAvailable = false;
									} else {
										cachedFileAvailable =
											new File(activity.audioCacheService.getPath(item.fileName)).exists();
									}
									if (cachedFileAvailable) {
										activity.audioCacheService.setFlag(fromUri, true);
									} else {
										activity.audioCacheService.setState(fromUri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			Boolean result = new Boolean(changed);
			return result;
		}

		/** {@inheritDoc} */
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; the list is redrawn only when something changed and the task
			// was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		protected final void onCancelled() {
		}

		Audio369703 activity;
	}

	/**
	 * Looks up the seek bar again on every call. If there is no service, or it is playing another
	 * playlist, the controls return to an idle state showing "no track" and the method returns
	 * early.
	 */
	private void updateSeekBarAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setStatusText(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// Status text is taken from the service only when the title view is not cached
				// yet, or the status is empty or reads "no track", so other text such as an error
				// message is kept.
				if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
					setStatusText(audioService.getNowPlayingText());
				}
				// -1 from the service means an unknown position or duration and is shown as 0:00.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// Polling starts only while the service is playing; seekBarUpdater then keeps
				// rescheduling itself every second.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only drags by the user seek, and only while the service is on our playlist. Progress
			// set from code is ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isServicePlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Updates the position and posts itself again 1000 ms later while the service is playing. It
	 * stops when playback stops, or when the service or seek bar has been set to null.
	 */
	private Runnable seekBarUpdater = new Runnable() {
			@Override
			public final void run() {
			if (audioService != null) {
					if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved copy
	 * within maxAgeMillis is available.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.LOAD", null, this, Audio369703_PlaylistManager.class);
		loadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369703_playlist.json");
		loadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.SAVE", null, this, Audio369703_PlaylistManager.class);
		saveIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369703_playlist.json");
		// The manager takes the playlist from this static holder, so it must be set before the
		// SAVE intent is started.
		Audio369703_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setPlayButtonsVisible(boolean wantToShow) {
		// "Show" means playing: the pause button is shown and the play button hidden. It is forced
		// false unless the service is on our playlist, so another playlist's playback always shows
		// play.
		boolean show = wantToShow && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				// SHUFFLE only tints the icon with normalColor and keeps the current drawable; the
				// other cases reset the icon and use accentColor.
				case SHUFFLE: {
					shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use normalColor, and OFF
	 * or any other mode uses accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so rapid taps replace its text instead of queuing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the text even if the view cannot be found, because other code compares statusText
	 * against "no track" and onSaveInstanceState saves it.
	 */
	private void setStatusText(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts blinking only once the current-time view has been found, and shows that view straight
	 * away so the blink begins from visible.
	 */
	private void startTitleBlink() {
		if (blinkRunnable != null) {
			if (currentTimeView != null) {
				blinkRunnable.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

}
