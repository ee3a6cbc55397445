/*
 * Runs an audio playlist screen. It builds a Playlist from track resources, or gets one through
 * Audio369727_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and hands it to
 * a bound AudioService for playback. Playback state comes back as local broadcasts to
 * AudioServiceReceiver. Playlist load, expand and error results reach PlaylistManagerReceiver,
 * which swaps in the new list and re-syncs it with the service. The service binding and the three
 * receivers are set up in onStart and released in onStop, so service-dependent code checks
 * audioService for null. Shuffle and repeat modes persist in a named preferences file, scroll
 * position in the activity's own preferences, and track-info dialog state in the saved Bundle.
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

public class Audio369727 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable hands it this activity and the
	 * key "material" and returns its answer unchanged.
	 */
	private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Parent class names come from the string-array resource activity_000_classes, so the list can
	 * change without editing this class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369727_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Set once in onCreate. The three receiver fields below are non-null only between registration
	 * in onStart and unregistration in onStop, so null means not registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppStyle.getSourceId, and it is later
	 * passed to AppStyle.getAppName for the fallback share text.
	 */
	int artworkResId = -1;

	/**
	 * The list the screen shows. onServiceConnected may replace it with the service's own
	 * instance, and PlaylistManagerReceiver with the manager's current list, so no other
	 * long-lived reference to an older list should be kept.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Re-read from PodcastPreferences on each onStart, since the preference can change while the
	 * screen is stopped.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Created lazily by showToast and then reused for every later message.
	 */
	private Toast statusToast = null;
	private MetadataLoader metadataLoader;
	private View trackInfoView;
	/**
	 * ARGB defaults used until applyThemeColors derives the real accent and icon tint from the
	 * toolbar theme or the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int iconTintColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * pendingAudioItem is the item whose track info is being fetched, and pendingTask is the task
	 * fetching it. Both are cleared when a result arrives, when the progress dialog is cancelled
	 * and in onDestroy. pendingAudioItem also survives recreation under the "GettingTrackInfo"
	 * Bundle key.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask pendingTask;  
	volatile String lastHtml; // track URI for last HTML retrieved
	/**
	 * Text shown by track info dialog 2. It is filled by loadTrackInfo or the TrackInfoListener
	 * and written to the Bundle so the dialog can be refilled after recreation. A null or empty
	 * field hides its whole section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Together these keep onStart from calling bindService twice. bindingInProgress is set when a
	 * bind is requested, and onStop clears both after unbindService.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Audio369727.CacheStateSyncTask cacheSyncTask;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * -1 in both means no sound-setting request is waiting. They carry the chosen sound type and
	 * track position across the permission dialog, the system settings screen and
	 * onRequestPermissionsResult.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
	 * the title may be replaced, and it is saved under "StatusText".
	 */
	private String statusText;
	/**
	 * Flipped on every blink tick; true means the next tick shows the current time view.
	 */
	private boolean timeBlinkOn = false;
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/** for triggering auto-play after playlist change */
	private int autoPlayTrackIndex = -1;
	/**
	 * True when the track resources describe a list that must be expanded by the playlist manager.
	 * It gates loading, saving and refreshing, and it is saved in the Bundle. autoPlayFirst starts
	 * track 0 once, and the playlist paths clear it after use.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * refreshMenuItem is non-null only while the options menu keeps the refresh action.
	 * startProgressWhenReady remembers a refresh that began before the menu existed.
	 * needRefreshAction decides whether the refresh action stays in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean configChanging;

	/**
	 * On each connection this stores the service, redraws the player, aligns the service's
	 * playlist with the activity's, runs any pending auto-play and redraws the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceReference; later steps still test
			// audioService for null before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// try to restore player state (if service is already connected)
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				// if service is paused, need to start time blink
				AudioService.PlaybackState state = audioService.getState();
				// A paused service sends no progress updates, so the current time blinks to mark
				// the pause.
				if (state == AudioService.PlaybackState.Paused) {
					if (Audio369727.this.timeBlinker != null) {
						Audio369727.this.timeBlinker.start();
					}
				}
			}

			// make sure recycler adapter has same playlist as service
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets the activity list with start position 0 and auto-play off,
				// so binding alone does not start playback.
				if (serviceList == null || serviceList.size() == 0) {

					// init service playlist

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// check if same playlists
					boolean isSame = playlist.isSameAs(serviceList);
					// When both describe the same list, the activity adopts the service's instance
					// and gives it to the adapter. Index and state changes made by the service
					// then show in the rows without copying.
					if (isSame) {

						// assign service playlist over activity playlist

						playlist = serviceList;

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// An explicit track index from the launching intent wins over autoPlayFirst, and
				// both are consumed here. Example: AutoPlayTrack 3 plays track 3, then leaves
				// autoPlayTrackIndex at -1 and autoPlayFirst false. Without a playlist yet,
				// refreshPlaylistAdapter handles the request later.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;

					// already did auto-play
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0); // autoPlayFirst
					autoPlayFirst = false;
				}
			}

			// update indicators each time service is connected (shuffle/repeat mode restored)

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference and
			// bindingInProgress stays as it was.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	/**
	 * Supplies audioCacheService, which the context menu and CacheStateSyncTask use directly when
	 * set, instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// changeFile runs first, then loadAndMerge reads this screen's file
			// Audio369727_cache.dat into the service.
			audioCacheService.changeFile("audio_cache.dat");

			audioCacheService.loadAndMerge("Audio369727_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// metadataLoader is dropped together with the bound flag.
			cacheServiceBound = false;
			metadataLoader = null;
		}
	};


	// blinks the current time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {

			// Each tick shows or hides the time according to timeBlinkOn and then flips it, so the
			// time alternates between visible and hidden. The tick rate is set inside BlinkTimer.
			if (Audio369727.this.currentTimeView != null) {
				if (Audio369727.this.timeBlinkOn) {
					Audio369727.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio369727.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio369727.this.timeBlinkOn = !Audio369727.this.timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second. Each run copies the position into the seek bar and time
	 * text, and reposts itself only while isPlaying is true, so the chain ends on pause or stop.
	 * onStop nulls seekBar, which also ends the chain; refreshPlaybackUi starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {

					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio369727.this.progressUpdater, 1000L);
					}

				}
			}
		}
	};

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must be fetched before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio369727_activity_title);

		// music_controls layout included in audio_main.

		ViewStub mediaLayoutStub = (ViewStub) findViewById(R.id.music_controls);
		// The music_controls stub is inflated here with the music_controls layout. Setting the
		// inflated id to NO_ID lets the inflated root keep the id its own layout declares. If
		// inflate returns null, the stub is hidden.
		if (mediaLayoutStub != null) {
			mediaLayoutStub.setLayoutResource(R.layout.music_controls);
			mediaLayoutStub.setInflatedId(View.NO_ID);
			View inflatedView = mediaLayoutStub.inflate();
			if (inflatedView == null) {

				// inflate failed, hide the stub

				mediaLayoutStub.setVisibility(View.GONE);
			}
		}

		// Both buttons are looked up only if still null, matching the lazy lookup in
		// setPlayPauseVisible. Every control below sends its clicks to onClick, which dispatches
		// by view id.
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
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Many later calls use recyclerView without a null check, so audio_main must provide
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (artworkResId == -1) {
			artworkResId = AppStyle.getSourceId(this);
		}

		// True when a track-info fetch was under way at recreation. It makes loadPlaylist use a
		// max age of 0 instead of a day.
		boolean hasPendingTask = false;
		if (savedInstanceState != null) {
			
			// information on any pending metadata task, if orientation or locale has changed while getting it
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo"); // may be null if finished
			if (pendingAudioItem != null) {
				hasPendingTask = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved status text is shown at once, so the title is filled before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}
		
		Intent intent = getIntent();
		
		if (intent != null) {

			// Stays -1 without the extra. onServiceConnected or refreshPlaylistAdapter consumes
			// it, whichever first finds both a playlist and a connected service.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built at once from the resource arrays. When the manager is busy, the list
		// arrives later through PlaylistManagerReceiver.
		if (!Audio369727_PlaylistManager.isLoadingOrExpanding(this)) {

			// create new playlist, refresh if expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369727_track_types, R.array.Audio369727_track_files);
			// The normal max age is 24 * 3600 * 1000 = 86,400,000 ms. It becomes 0 while the track
			// info dialog is showing or a fetch was pending.
			if (playlistExpandable) {

				// expandable playlist

				needRefreshAction = true;
				
				// refresh if it is been long (1 day)
				
				loadPlaylist(showingTrackInfo || hasPendingTask ? 0 : 24 * 3600 * 1000);
			} else {

				// non-expandable playlist

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// Tracks come from four parallel resource arrays (files, titles, descriptions,
				// types) and are looked up under this asset folder. The saved shuffle and repeat
				// modes are set before build, so the first display already reflects them.
				builder.folder = "Audio369727/playlist_836796_647284_369727";
				Playlist.PlaylistExpander filesBuilder = builder.addTracks(this, R.array.Audio369727_track_files, R.array.Audio369727_track_titles, R.array.Audio369727_track_descriptions, R.array.Audio369727_track_types);

				filesBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				filesBuilder.shuffleMode = getShuffleMode();
				filesBuilder.repeatMode = getRepeatMode();
				filesBuilder.ownerClassName = getClass().getName();

				playlist = filesBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {

			// playlist manager is busy loading or expanding

			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the flag is recomputed from the
				// resources; after recreation the Bundle value is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369727_track_types, R.array.Audio369727_track_files);
			}
			
			// A running expansion shows refresh progress. If the menu is not built yet,
			// startRefreshing defers this through startProgressWhenReady.
			if (Audio369727_PlaylistManager.isExpanding(this)) {

				// show refresh progress
				startRefreshing();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// start ads after everything else

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is read from the default display only when a display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 equals 0xFFFFFFFF as an int, the "no color given" value, so this first pass takes the
		// accent from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int tintColor) {
		// tintColor of -1 means no color was given, so the toolbar style is used

		if (tintColor == 0xFFFFFFFF) {

			// The accent is the foreground color of the themed context for the toolbar_theme
			// attribute. If the attribute resolves to 0, accentColor keeps its previous value.
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {

			// if tint color present, accent color is that

			accentColor = tintColor;
		}

		// initially tint icons same as accent color

		iconTintColor = accentColor;

		// blend toolbar style with accent color then use that for icon tint

		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// The icon tint is the theme's inactive variant of the accent, so the shuffle and repeat
		// icons start tinted differently from play and pause. The indicator updaters switch an
		// active mode to the full accent.
		if (resId != 0) {
			Context style = ThemeUtils.getThemedContext(this, resId);
			iconTintColor = ThemeUtils.getInactiveColor(style, accentColor);
		}

		// set tint colors

		ImageView imageView = (ImageView) findViewById(R.id.play);
		// Play, pause, prev, next, the title and both time texts take accentColor; only the two
		// mode indicators take iconTintColor. Each view is skipped if the layout lacks it.
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Called with the toolbar palette. A real bgColor paints the music_controls bar, and tintColor
	 * goes to applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int tintColor) {
		
		if (bgColor != 0xFFFFFFFF) { // -1 means no color was given
			toolbarColor = bgColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(tintColor);
	}

	/**
	 * Yields "audio_event": "Audio" lowercased, then the suffix.
	 */
	private static String getAnalyticsEventName() {
		
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Binds the player service and registers the three local receivers, each only if not already
	 * done, then redraws from whatever state the service holds. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// can change between starts

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {

			bindingInProgress = true;

			// Flag 0x1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed; the
			// START action and player type 0 travel with the bind intent.
			Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, 0x1);
		}

		if (audioServiceReceiver == null) {
			// The five service broadcasts handled by AudioServiceReceiver; the filter also adds
			// the DEFAULT category.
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

		if (setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// try to restore player state (if service is already connected)
		
		refreshPlaybackUi();
	}

	/**
	 * Only expandable lists react here, and AdLoader.reset runs for them first. An EXPANDED status
	 * starts a new expansion, and a SAVED status reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {
			
			AdLoader.reset();
			
			PlaylistStatus playlistStatus = Audio369727_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000); // refresh if it is been long (1 day)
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

	/**
	 * Saves the scroll position and current track each time the screen is left. It also resets
	 * configChanging, which onRetainCustomNonConfigurationInstance sets during a configuration
	 * change.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		
		savePlaylistState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Order: save the playlist unless the manager is already saving or expanding, cancel the cache
	 * sync, unbind, unregister the receivers, then drop view references and stop refresh progress.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// No save request is sent while the manager reports a save or expansion in progress.
		if (playlistExpandable && !Audio369727_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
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

		// Nulling seekBar ends the progressUpdater chain at its next run. trackTitleView is looked
		// up again by setTrackTitle, and its absence lets refreshPlaybackUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * Cancels any running track-info fetch and drops the item and service references before the
	 * base class tears down, and stops the blinker.
	 */
	@Override
	protected void onDestroy() {

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;

		if (timeBlinker != null) timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is under way; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate under the same name, so renaming one side
	 * loses that state after recreation. The scroll offset is written only while dialog 2 is
	 * showing, and onCreate then defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
	 * Asks the playlist manager to expand the playlist and save it afterwards.
	 */
	private void expandPlaylist() {

		// The builder gets no tracks. It only carries folder, load mode and modes, and it becomes
		// the manager's current playlist before the service starts. The tracks reach the manager
		// as the four resource ids below, and SAVE_AFTER_EXPANDING asks it to write
		// Audio369727_playlist.json after expanding.
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369727_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.folder = "Audio369727/playlist_836796_647284_369727";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio369727_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369727_track_files);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369727_track_titles);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369727_track_descriptions);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369727_track_types);

		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369727_playlist.json");
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		// Progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
		// stopRefreshing.
		startRefreshing();
	}

	/**
	 * Called after a change in the playlist, to re-fill the adapter and handle any pending auto-play. 
	 */
	private void refreshPlaylistAdapter() {

		// Does nothing before the recycler exists. The first call creates the adapter with this
		// activity as click and context-menu listener; later calls only swap its playlist.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369727));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex was stored by savePlaylistState in the activity's own preferences and defaults
		// to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// handle pending auto-play in case it failed because there was no playlist when it was selected

		if (playlist != null && audioService != null) {

			// Example: a stopped service with autoPlayTrackIndex 2 plays track 2. A service paused
			// on the same list plays nothing, yet the index is still cleared, so the request is
			// not retried later.
			if (autoPlayTrackIndex >= 0) {

				// is the recycler playlist the same as the service?

				Playlist serviceList = audioService.getPlaylist();
				boolean isSame = playlist.isSameAs(serviceList);
				// && binds tighter than ||, so a stopped service plays regardless of isSame. A
				// paused service plays only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirst) {

				// is the recycler playlist the same as the service?

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSame) {
					playTrack(0); // autoPlayFirst
				}
			} else {

				// no auto play

				return;
			}

			// Reached only after one of the auto-play branches, so autoPlayFirst fires at most
			// once per request.
			autoPlayFirst = false;
		}
	}

	/**
	 * Called each time user selects a track in the adapter.
	 */
	@Override
	public final void onItemClick(int trackIndex) {

		// A negative index means the adapter found no track at the clicked row.
		if (trackIndex < 0) {

			// no track at index

			return;
		}
		
		playTrack(trackIndex);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Hands the activity playlist to the audio service and starts the track at the given index.
	 * 
	 * @param trackIndex
	 */
	private void playTrack(int trackIndex) {

		// The index is set on the activity list before any check, so the list reflects the
		// selection even when playback cannot start. Playback needs an adapter item at that index
		// and a connected service.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item == null) {
			return;
		} else if (audioService == null) {
			return;
		}

		// The service gets the activity's list and the index through a start intent carrying its
		// play action; startPosition 0 starts the track from its beginning.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, Audio369727.this, audioService.getClass());
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Nulling trackTitleView makes refreshPlaybackUi replace the title with the service's
		// now-playing text.
		trackTitleView = null;
		
		// until service connects

		if (!serviceBound) {
			bindingInProgress = true;
			bindService(intent, playerConnection, 0x1); // BIND_AUTO_CREATE
			return;
		}
		refreshPlaybackUi();
	}

	/**
	 * Returns the shared preferences for this component.
	 * 
	 * @return
	 */
	private SharedPreferences getPlayerPreferences() {

		// A named preferences file, unlike getPreferences, which is private to this activity. It
		// holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets current repeat mode of the playlist and audio service.
	 * 
	 * @param repeatMode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

		// The mode goes to the service and the playlist, then the indicator is redrawn and the
		// enum name is stored under REPEAT_MODE with a synchronous commit. Menu selections pass a
		// null message, button clicks a toast text.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Sets current shuffle mode of the playlist and audio service.
	 * 
	 * @param shuffleMode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {

		// Shuffling happens at the moment SHUFFLE is chosen. Choosing SEQUENTIAL only changes the
		// mode field here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// The service list is shuffled again only when hasSameOrder reports an order
				// different from the activity list; a null activity list counts as different.
				boolean isSame = playlist != null && serviceList.hasSameOrder(playlist);
				if (!isSame) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Returns the saved repeat mode, if any, or the current mode set in playlist.
	 * If no playlist exists, uses audio service if set, and otherwise returns default.
	 * 
	 * @return
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {

			// The stored enum name is read with OFF as default. valueOf throws
			// IllegalArgumentException for a stored name that matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {

			// use the mode in the playlist if possible since both have default

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {

				// use audio service mode if no playlist

				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Returns the saved shuffle mode, if any, or the current mode set in playlist.
	 * If no playlist exists, uses audio service if set, and otherwise returns default.
	 * 
	 * @return
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {

			// Read like the repeat mode, with SEQUENTIAL as default and the same exception on an
			// unknown stored name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {

			// use the mode in the playlist if possible since both have default

			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {

				// use audio service mode if no playlist

				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaylistState() {

		// first visible index

		if (layoutManager != null) {

			// Position of the first fully visible row, or NO_POSITION (-1) when none is fully
			// visible, which is stored as 0. Example: rows 4 to 9 fully on screen stores 4, and
			// refreshPlaylistAdapter scrolls back to it. Player state and current track are added
			// only when a playlist exists.
			int truncatedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (truncatedIndex == RecyclerView.NO_POSITION) {
				truncatedIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", truncatedIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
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

		// With sharing on, the share item always shows in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {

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

		// The refresh item is kept only when needRefreshAction is set. A refresh that began before
		// the menu existed left startProgressWhenReady set, so it starts here now that
		// refreshMenuItem exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs before each menu display, so the checked submenu entries follow the saved modes.
		// Any shuffle mode other than SEQUENTIAL checks the "on" entry; a repeat mode outside the
		// two named ones checks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio369727.this, audioService.getClass()));
				}
				handled = true;
				break;
			// Saves the scroll position first, then asks the manager for a fresh expansion.
			case R.id.refresh:
				
				// refresh playlist
				
				savePlaylistState();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// This entry only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// handled stays false, so the base class also receives the item after the mode change.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item falls through to the base
				// class.
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.share:
				// Text priority: the service's now-playing text, unless it is the no_track text,
				// plus a shareable URI; else the activity list's current item; else a listening_to
				// line with the app name. Example: now-playing "Song" with shareable uri U gives
				// listening_to formatted with "Song", a space, then U.
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlaying);
					} else {
						nowPlaying = "";
					}

					// append URI if appropriate (streams)

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem()); // uses current track if any
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppStyle.getAppName(this, artworkResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {

		// Each entry's group id picks the action in onContextItemSelected, and its item id is the
		// track position, so the handler needs no other state. An invalid position adds nothing. A
		// null item still gets the sound entries but no track info entry.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		} else {
			return; // invalid index, no menu
		}

		// The ringtone entry appears only on devices that hasTelephony reports as having a phone
		// radio.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id is the track position set in onCreateContextMenu; -1 is passed to the base
		// class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		switch (menuItem.getGroupId()) {
			// Groups 1 to 3 share one pattern. With write-settings permission, the storage step
			// runs at once. Without it, the settings request runs and resumes later through
			// onActivityResult with code 50.
			case 1:
				if (ringtoneEnabled) {

					if (canWriteSettings()) {
						requestStorageThenSet(1, position);
					} else {

						// API 23 check

						requestSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {

					if (canWriteSettings()) {
						requestStorageThenSet(2, position);
					} else {

						// API 23 check

						requestSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {

					if (canWriteSettings()) {
						requestStorageThenSet(3, position);
					} else {

						// API 23 check

						requestSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// Shares one row's text built by getNowPlayingText; without a playlist or item
					// it shows an error toast instead.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppStyle.getAppName(this, artworkResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
			// Stores the item and shows progress dialog 3. onPrepareDialog for id 3 starts the
			// fetch, and the result replaces it with dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// track info dialog loads the metadata

						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Queues a download of the row's track and plays it when done. Items that are not
			// cacheable, or are live streams, are skipped.
			case 11:
				if (playlist == null) {
					break;
				}
				AudioItem item = playlist.getItem(position);
				boolean downloadable = item != null ? item.isCacheable() && !item.type.isLiveStream() : false;
				if (!downloadable) {
					break;
				}

				// - queue download, giving cache service a pending intent that starts playback when done

				int pendingIntentId = IdGenerator.next();

				int trackIndex = position;
				String title = item.title;
				String filename = "Audio369727_playlist.json";

				// launch AudioService playback after download with this intent (pending)

				Intent autoplayIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, Audio369727.this, AudioService.class);
				{
					// The play intent carries the track index, player type 0, the playlist id, the
					// manager's action prefix and a non-empty title, so the service can locate the
					// track once the download finishes.
					autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", trackIndex);
					autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
					
					if (playlist != null) {
						autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", playlist.id);
					}

					autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX", Audio369727_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
					}

					// intent that loads the saved playlist before playback

					Intent loadIntent = Audio369727_PlaylistManager.createLoadIntent(this, filename);

					// The load intent is wrapped in its own PendingIntent with a fresh request
					// code from IdGenerator, distinct from the autoplay one, so the system keeps
					// them as separate PendingIntents.
					autoplayIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				}

				PendingIntent autoplayPendingIntent = PendingIntent.getService(this, pendingIntentId, autoplayIntent, 0);

				if (autoplayPendingIntent != null) {

					// queue this item if service is bound

					if (audioCacheService != null) {
						// With the cache service reference available, the download is queued
						// directly. Otherwise a DOWNLOAD intent with AUTOPLAY true carries the
						// same pending intent to the cache service.
						audioCacheService.enqueueDownload(item.uri, false, true, autoplayPendingIntent);
					} else {

						// queue via background service

						Intent downloadIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						{
							downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
						}

						startService(downloadIntent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			// Same cacheable and non-live check as group 11, but the download does not autoplay.
			case 12:
				if (playlist == null) {
					break;
				}
				AudioItem item2 = playlist.getItem(position);
				downloadable = item2 != null ? item2.isCacheable() && !item2.type.isLiveStream() : false;
				if (!downloadable) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(item2.uri);
				} else {

					// queue via background service

					Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					{
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item2.uri);
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
					}
					startService(intent);
				}
				break;
			// Cancelling needs the cache service reference; without it there is no intent fallback
			// and nothing happens.
			case 13:
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem item5 = playlist.getItem(position);
				if (item5 == null) {
					break;
				}
				audioCacheService.cancelDownload(item5.uri);
				break;
			// Groups 14 and 15 both start the row's track through playTrack.
			case 14:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this same list and the row is the
			// list's current index; for any other row nothing happens.
			case 16:
				if (audioService == null || playlist == null) {
					break;
				}

				// pause

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, Audio369727.this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService == null || playlist == null) {
					break;
				}

				// stop

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, Audio369727.this, audioService.getClass()));
				}
				break;
			// Resets a track to its start. If it is current in the service, it seeks to 0 and
			// resets the cached progress; otherwise only the cached progress is reset, when the
			// cache service is known. Rows redraw only if something changed.
			case 18:
				if (audioService == null || playlist == null) {
					break;
				}

				// rewind to start

				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the row's cached file, directly when the cache service is known or through a
			// DELETE intent otherwise.
			case 19:
				if (playlist == null) {
					break;
				}
				AudioItem item6 = playlist.getItem(position);
				if (item6 == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.deleteCached(item6.uri);
				} else {
					Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					{
						intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", item6.uri);
					}
					startService(intent);
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Called by the context menu to set a track as a sound, asking for the storage permission first if needed.
	 * 
	 * @param ringtoneType
	 * @param position
	 */
	private void requestStorageThenSet(int ringtoneType, int position) {
		
		// The request is stored first so the dialog callbacks and onRequestPermissionsResult can
		// finish it. The permission request code is the sound group (1, 2 or 3), which
		// onRequestPermissionsResult maps to a RingtoneManager type.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = position;
		
		// API 23 check
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// permission not granted
			
			// prompt for permission, handled in onRequestPermissionsResult
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// show rationale and request after OK
				
				Audio369727.this.showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { 

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						// Only OK sends the permission request. Cancel and any other button clear
						// the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio369727.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio369727.this.pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio369727.this.pendingRingtoneType = -1;
								Audio369727.this.pendingItemIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio369727.this.pendingRingtoneType = -1;
						Audio369727.this.pendingItemIndex = -1;
					}
				});
			} else {

				// user has not been prompted yet

				ActivityCompat.requestPermissions(Audio369727.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {

			// permission has been granted

			// actually set ringtone

			switch (ringtoneType) {
				// Example: group 2 maps to TYPE_NOTIFICATION. The pending fields are cleared right
				// after, since no further callback is expected.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * One click listener handles both buttons, so callers switch on which. The cancel listener
	 * covers back presses and touches outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		
		// dialog asking user to allow access

		new android.app.AlertDialog.Builder(Audio369727.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// called after user answers the permission request, see requestStorageThenSet()
		
		switch (requestCode) {
			case 1:
				// Acts only when the first result is granted, and an empty result array counts as
				// denied. The pending fields are cleared after every outcome, including codes
				// passed to the base class.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * API 23 check
	 * 
	 * @param ringtoneType
	 * @param position
	 */
	private void requestSettingsPermission(final int ringtoneType, int position) {
		
		// Write-settings is granted on a system settings screen, not through a runtime dialog. OK
		// opens that screen for this package with request code 50, and onActivityResult checks
		// again and continues with the storage step.
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
						startActivityForResult(intent, 50); // returns Audio369727.onActivityResult()
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}

			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * API 23 check
	 * 
	 * @return
	 */
	private boolean canWriteSettings() {

		// Below API 23 there is no per-app grant to check, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// API 23 or higher

			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Fills the track info fields from the stream info and shows the track info dialog.
	 * 
	 * @param audioItem
	 * @param streamInfo
	 */
	void loadTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

		// May be called from a task's worker thread, so the pending fields are cleared at once and
		// all dialog work is posted to the main thread.
		pendingTask = null;
		pendingAudioItem = null;

		if (mainHandler != null) {

			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing dialog 3 hides the progress dialog before dialog 2 shows the new
					// fields.
					removeDialog(3);

					String eol = System.getProperty("line.separator");
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {

						// no stream info

						trackTitle = audioItem.title;
						trackShoutcast = "";
					} else {
						// Example: item title "Song" and server name "Radio" gives "Song", two
						// line separators, then "Radio".
						if (streamInfo.getName().length() > 0) {

							// server name is available

							trackTitle = audioItem.title + eol + eol + streamInfo.getName();
						} else {
							trackTitle = audioItem.title;
						}
						// Any non-zero status value counts as online.
						trackShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					
					// Stream info has no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					// scroll to top

					trackInfoScrollY = 0;

					// update showingTrackInfo flag and show dialog

					showingTrackInfo = true;
					showDialog(2);

					isHtmlChanged(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Returns true if the URI differs from the one whose HTML was last retrieved.
	 * 
	 * @param uri
	 * @return
	 */
	private boolean isHtmlChanged(String uri) {

		// True for any non-null uri that differs from lastHtml, including when lastHtml is null;
		// false for a null uri.
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Dialog 2 is the track info dialog, dialog 3 the progress dialog shown while getting track info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {
			case 2:
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// views. OK and cancel both clear showingTrackInfo, which stops onPrepareDialog
				// from refilling the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio369727.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio369727.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Cancelling this dialog cancels the running fetch, forgets the item and removes
				// the dialog; with no task running, it is simply cancelled.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						if (pendingTask != null) {

							// cancel task

							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;

							removeDialog(3);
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

	/**
	 * Dialog 2 shows the stored track info, dialog 3 starts the task that gets the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		// Runs on every showDialog, including dialogs restored after recreation, so id 3 restarts
		// a fetch for a pendingAudioItem taken from the Bundle.
		super.onPrepareDialog(id, dialog);

		boolean visible;
		if (id == 2) {

			// All sections of dialog 2 follow one pattern: heading, divider line and text show
			// together when the value is non-empty, and all three are set to GONE otherwise, so an
			// empty field leaves no gap.
			if (!showingTrackInfo || trackInfoView == null) {

				// showingTrackInfo flag set false when dialog dismissed

				return;
			}

			// track info title

			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				// A null or empty title shows the track_has_no_title string instead.
				if (trackTitle != null && trackTitle.length() > 0) {
					titleTextView.setText(trackTitle);
				} else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}

			// track artist

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			visible = true;
			if (trackArtist == null || trackArtist.length() <= 0) {

				// no artist, hide here
				
				visible = false;
			}
			
			if (visible) {

				// show here
				
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {

				// hide here

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			// track album

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			visible = true;
			if (trackAlbum == null || trackAlbum.length() <= 0) {

				// no album, hide here

				visible = false;
			}

			if (visible) {

				// show here

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {

				// hide here

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			// track year

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			visible = true;
			if (trackYear == null || trackYear.length() <= 0) {

				// no year, hide here

				visible = false;
			}

			if (visible) {

				// show here

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {

				// hide here

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
				
			// shoutcast info

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			visible = true;
			if (trackShoutcast == null || trackShoutcast.length() <= 0) {
				
				// no shoutcast info, hide here
				
				visible = false;
			}
			
			if (visible) {

				// show here
				
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {

				// hide here

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			// track description

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			visible = true;
			if (trackDescription == null || trackDescription.length() <= 0) {

				// no description, hide here

				visible = false;
			}

			if (visible) {

				// show here

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted because the text was just set and the ScrollView has
					// not laid it out yet; an immediate scrollTo would be clamped to the old
					// content height.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio369727.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {

				// hide here

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}			

		} else if (id == 3) {

			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {

				// Live streams: the server is queried when isHtmlChanged reports a new URI.
				// Otherwise the dialog opens at once with empty stream info.
				if (audioItem.type.isLiveStream()) {

					// live stream, get the server info unless already retrieved for this URI

					if (isHtmlChanged(audioItem.uri)) {
						pendingAudioItem = audioItem;

						RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo) {
								loadTrackInfo(audioItem, streamInfo);
							}
						});
						pendingTask = task;
						task.execute(new String[]{audioItem.uri});

						return;
					}

					loadTrackInfo(audioItem, StreamInfo.empty());

					return;
				}

				pendingAudioItem = audioItem;

				// Shared by the asset and remote lookups. It may run off the main thread, so it
				// clears the pending state and posts the dialog switch. A null or empty loaded
				// title falls back to the item's title.
				TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {

					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {

						pendingTask = null;
						pendingAudioItem = null;

						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (audioItem.isAsset()) {

					// load track info from assets

					AssetMetadataTask task = new AssetMetadataTask(listener);
					pendingTask = task;

					try {
						String uri = audioItem.uri;
						// Example: folder "F" and uri "a.mp3" open asset "F/a.mp3". A null or
						// empty folder opens "a.mp3" directly.
						String folder = playlist != null ? playlist.folder : null; // asset folder of the playlist
						String filename = folder != null && !"".equals(folder) ? (folder + "/" + uri) : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens, showing only the
						// item's own title and description.
						e.printStackTrace();

						pendingTask = null;
						pendingAudioItem = null;

						if (Audio369727.this.mainHandler != null) {
							Audio369727.this.mainHandler.post(new Runnable() {
								@Override
								public void run() {

									// show what the item itself has

									Audio369727.this.removeDialog(3);
									Audio369727.this.trackTitle = audioItem.title;
									Audio369727.this.trackArtist = "";
									Audio369727.this.trackAlbum = "";
									Audio369727.this.trackYear = "";
									Audio369727.this.trackShoutcast = "";
									Audio369727.this.trackDescription = audioItem.description;
									Audio369727.this.trackInfoScrollY = 0;
									Audio369727.this.showingTrackInfo = true;
									Audio369727.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				// default: load track info from remote

				RemoteInfoTask task = new RemoteInfoTask(listener);
				// Items that are neither assets nor live streams are looked up remotely by URI.
				pendingTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}

			// With no pending item there is nothing to fetch, so only the progress dialog is
			// removed.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * API 23 check 
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
		// Code 50 comes from the settings screen opened by requestSettingsPermission. The result
		// code is not read; canWriteSettings decides whether to continue with the stored request.
		if (requestCode == 50) {
			if (canWriteSettings()) {

				// permission granted, pending values come from requestSettingsPermission()

				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					requestStorageThenSet(pendingRingtoneType, pendingItemIndex);
				}
			} else {

				// permission denied

				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {

		// false on devices without a phone radio

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Called after permissions are checked.
	 * 
	 * @param whichSound is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 */
	private void setAsSound(int position, int whichSound) {
		
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and a phone radio for ringtones. The first failure shows a toast, naming the sound type
		// where the message needs it, and returns.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
			
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
			return;
		}
				
		// no phone, no ringtone
				
		if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// enqueue intent with service
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService receives the item, the playlist's asset folder and the
		// RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR local broadcast.
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", whichSound);
		
		startService(intent);
	}

	/**
	 * Returns the display name of the sound type.
	 * 
	 * @param ringtoneType
	 * @return
	 */
	private String getSoundTypeName(int ringtoneType) {

		// Throws IllegalArgumentException for any type but the three RingtoneManager constants
		// that setAsSound receives.
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Returns a sharable string of the track.
	 * 
	 * @param audioItem
	 * @return
	 */
	private String getNowPlayingText(AudioItem audioItem) {

		// Builds the title plus any details in parentheses, in album, artist, year order and
		// separated by ", ", then a shareable URI. Example: title "Song", album "A", no artist,
		// year "Y" gives "Song (A, Y)". Without a title, the URI is used with no details.
		String nowPlaying = "";

		if (audioItem != null) {
			nowPlaying = audioItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {

				// append album, artist etc if any

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumFlag = album != null && album.length() > 0;
				boolean artistFlag = artist != null && artist.length() > 0;
				boolean yearFlag = year != null && year.length() > 0;
				if (albumFlag || artistFlag || yearFlag) {

					nowPlaying += " (";

					if (albumFlag) {

						nowPlaying += album;

						if (artistFlag) {
							nowPlaying += ", " + artist;

							if (yearFlag) {
								nowPlaying += ", " + year;
							}
						} else if (yearFlag) {
							nowPlaying += ", " + year;
						}

					} else if (artistFlag) {

						// just artist, no album

						nowPlaying += artist;

						if (yearFlag) {
							nowPlaying += ", " + year;
						}
					} else if (yearFlag) {

						// just year

						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				
				// append URL for streams

				if (audioItem.hasShareableUri()) {

					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri; // use URI if no title
				} else {
					nowPlaying = "";
				}
			}
		}

		// The result always passes through listening_to, even when the text is empty.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Handles button clicks on the player controls.
	 */
	@Override
	public void onClick(View view) {

		Intent intent;

		if (view == null) {
			return;
		} else {

			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {

					// Play resends the activity list with its current index, or 0 without a list.
					// Unlike playTrack, it leaves the service's auto-play setting as it is.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(), null, Audio369727.this, audioService.getClass());
					intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.prev) {
				// When the service plays this list, it moves the track. Otherwise only the
				// activity list's cursor moves and the rows redraw, without starting playback.
				// Next works the same way.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio369727.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio369727.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));				
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));				
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	private void startRefreshing() {

		// With the menu item present, its action view is expanded. Without it, the request is kept
		// in startProgressWhenReady until onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and clears any deferred start, so a later menu rebuild
	 * does not show progress again.
	 */
	private void stopRefreshing() {

		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, times, track title and play/pause buttons from the audio service.
	 */
	private void refreshPlaybackUi() {

		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Controls are live only when the service plays this activity's list. Otherwise
			// everything resets to a no-track state and the rows redraw.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced when no title view is cached, no status exists, or the
					// status is the no_track text; with a cached view, other status text is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					progress = audioService.getDuration();
					if (progress != -1) {
						setTotalTimeText(TimeFormatter.format(progress));
					} else {
						setTotalTimeText("0:00");
					}

					// update position every second while playing

					if (audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater chain, which continues only
						// while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Only user drags change the time text, and they seek only while this list is
				// playing; setProgress calls from code fail the fromUser check.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (Audio369727.this.isPlayingPlaylist()) {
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

				setPlayPauseVisible(audioService.isPlaying());

				return;
			}

			// Reset block: disabled seek bar, play button shown, zero times, the no_track title
			// and no blinking.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {

		// maxAge goes to the manager in milliseconds. The answer comes back as PLAYLIST_LOADED, or
		// as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.LOAD", null, this, Audio369727_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369727_playlist.json");

		// number of milliseconds the playlist is good for

		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.SAVE", null, this, Audio369727_PlaylistManager.class);
		intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369727_playlist.json");

		// need to set current playlist before starting service

		Audio369727_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Sets the visibility of the Play/Pause buttons.
	 * The Pause button shows only if 'visible' is true and the service plays this activity's playlist.
	 *
	 * @param visible
	 */
	private void setPlayPauseVisible(boolean visible) {

		// Exactly one of play and pause is shown. Example: visible true while the service plays
		// another list still shows play.
		boolean playing = visible && isPlayingPlaylist();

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
	 * Sets the correct image and colors for the shuffle indicator.
	 * 
	 * @param shuffleMode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		// SHUFFLE keeps the current drawable and tints it with the full accent. Other modes reset
		// the shuffle icon and use iconTintColor.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {
			return;
		}
		switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the correct image and colors for the current repeat mode indicator.
	 * 
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		// ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with
		// the accent; OFF and unknown modes use iconTintColor.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Pops to show the specified message.
	 * 
	 * @param message
	 */
	private void showToast(String message) {

		// Null or empty messages are ignored. One Toast is created and reused, with its text
		// replaced for each message.
		if (message != null && message.length() > 0) {

			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {

		// The view is looked up once and cached; calls before the layout has it do nothing.
		// setCurrentTimeText works the same way.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {

		// statusText is updated even when no title view exists, so the text is still saved to the
		// Bundle and compared later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void stopTimeBlink() {

		// Forces the time visible so a stop during the hidden half does not leave it invisible.
		// Nothing happens before currentTimeView is first looked up.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if a cached file exists for the given path.
	 * @param path
	 * @return
	 */
	private boolean hasCachedFile(String path) {

		// True only when the cache service is known, the name is non-empty and the path the
		// service maps it to exists on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * Restores the current track of the given playlist from the service and hands it to the service.
	 *
	 * @param playlist
	 */
	private void syncActivityPlaylistToServiceSync(Playlist playlist) {

		if (audioService == null || playlist == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {

			Playlist.checkState();

			// When the service holds a different list object, the current index is recovered only
			// if that list is the same as the given one. The service list's index is kept if its
			// item matches the service's current item; otherwise the given list is searched by
			// item, then by URI. A list that is not the same returns without handing it over.
			if (!serviceList.isEqualTo((Object) this.playlist)) {
				if (!serviceList.isSameAs(playlist)) {
					return;
				}

				int currentIndex = serviceList.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {

						// find the current item, by item first and then by URI

						currentIndex = playlist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = playlist.indexOfUri(currentItem.uri);
						}

					} else {
						currentIndex = -1;
					}
				}

				// An invalid result, such as -1 from a failed search, leaves the list's own index
				// unchanged.
				if (playlist.isValidIndex(currentIndex)) {
					playlist.setCurrentIndex(currentIndex);
				}
			}

			// The playback state is copied so savePlaylistState records what the service is doing.
			playlist.playerState = audioService.getState();
		}

		// Reached when the service has no list or the lists match; the service then plays from the
		// given list object.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Returns true if the audio service is playing the activity's playlist.
	 *
	 * @return
	 */
	private boolean isPlayingPlaylist() {

		// False whenever the service or the list is missing. The receivers and controls use it to
		// leave the UI alone while another list plays.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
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

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// atStart is checked against the old activity list before it is replaced: true
				// when the service exists and has either no list or the same list. Example: the
				// service and the activity both held list L, so the newly loaded list is handed to
				// the service below.
				boolean atStart = !(Audio369727.this.audioService == null || Audio369727.this.audioService.getPlaylist() != null && !Audio369727.this.audioService.getPlaylist().isSameAs(Audio369727.this.playlist));

				// Modes are read from preferences before the swap and stamped onto the loaded
				// list, so the user's saved choices override the modes the list carries.
				Playlist.RepeatMode repeatMode = Audio369727.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio369727.this.getShuffleMode();

				Playlist playlist = Audio369727_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

					Audio369727.this.playlist = playlist;

					Audio369727.this.playlist.repeatMode = repeatMode;
					Audio369727.this.playlist.shuffleMode = shuffleMode;

					// Sync comes before saving, so the saved file records the index recovered from
					// the service; the adapter and indicators are redrawn between the two.
					Audio369727.this.syncActivityPlaylistToServiceSync(Audio369727.this.playlist);

					Audio369727.this.refreshPlaylistAdapter();
					Audio369727.this.updateShuffleIndicator(Audio369727.this.getShuffleMode());
					Audio369727.this.updateRepeatIndicator(Audio369727.this.getRepeatMode());

					Audio369727.this.savePlaylist();

					if (atStart) {
						Audio369727.this.audioService.setPlaylist(Audio369727.this.playlist);
						Audio369727.this.audioService.startPosition = 0;
					}

					Audio369727.this.refreshPlaybackUi();

					if (Audio369727.this.audioService != null && Audio369727.this.isPlayingPlaylist()
							&& Audio369727.this.audioService.getState() == AudioService.PlaybackState.Paused) {

						// if service is paused, need to start time blink

						if (Audio369727.this.timeBlinker != null) {
							Audio369727.this.timeBlinker.start();
						}
					}
				}
			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A missing or unloadable saved list leads to a fresh expansion.
				Audio369727.this.expandPlaylist();
			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as PLAYLIST_LOADED without the save, since the expansion request
				// already asked the manager to save. Refresh progress stops even when the manager
				// has no list.
				boolean atStart = !(Audio369727.this.audioService == null || Audio369727.this.audioService.getPlaylist() != null && !Audio369727.this.audioService.getPlaylist().isSameAs(Audio369727.this.playlist));

				Playlist.RepeatMode repeatMode = Audio369727.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio369727.this.getShuffleMode();

				Playlist playlist = Audio369727_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {

					Audio369727.this.playlist = playlist;

					Audio369727.this.playlist.repeatMode = repeatMode;
					Audio369727.this.playlist.shuffleMode = shuffleMode;

					Audio369727.this.syncActivityPlaylistToServiceSync(Audio369727.this.playlist);

					Audio369727.this.refreshPlaylistAdapter();
					Audio369727.this.updateShuffleIndicator(Audio369727.this.getShuffleMode());
					Audio369727.this.updateRepeatIndicator(Audio369727.this.getRepeatMode());

					if (atStart) {

						Audio369727.this.audioService.setPlaylist(Audio369727.this.playlist);
						Audio369727.this.audioService.startPosition = 0;
					}
				}

				Audio369727.this.stopRefreshing();
			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
				if (status != null) {

					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus; only ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:

							// error expanding so stop refreshing if refreshing

							Audio369727.this.stopRefreshing();
							break;
						case ERROR_SAVING:
							break;
						default:
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Receives state changes, position updates, now playing text and errors from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			int seekProgress;

			String action = intent.getAction();
			// Every broadcast is dropped unless the service plays this activity's list, so
			// playback from another list does not touch these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");

				intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// unknown names.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
				switch (audioState) {
					// Preparing shows pause early, resets progress and stops blinking while the
					// track loads.
					case Preparing:

						if (Audio369727.this.audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						setPlayPauseVisible(true);
						
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						setPlayPauseVisible(false);

						stopTimeBlink();

						// On stop the title is cleared unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					// Playing redraws from the service, which also restarts the progress chain.
					case Playing:
						refreshPlaybackUi();
						
						setPlayPauseVisible(true);

						stopTimeBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);

						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The broadcast carries the position directly, with 0 when the extra is
					// missing.
					seekProgress = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(TimeFormatter.format(seekProgress));
				}
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while the service is stopped blanks
				// the title unless it already reads no_track.
				boolean displayNoTrack = text == null || text.length() == 0;
				if (displayNoTrack) {
					text = getString(R.string.no_track);
				} else if (Audio369727.this.audioService != null && Audio369727.this.audioService.getState() == AudioService.PlaybackState.Stopped) {

					if (Audio369727.this.statusText != null && !Audio369727.this.statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	/**
	 * Syncs the cache service item states with the activity playlist and the audio service.
	 * Returns true if any state changed, so the adapter gets refreshed.
	 */
	final class CacheStateSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the activity's fields from a worker
		 * thread.
		 */
		Audio369727 activity;

		CacheStateSyncTask() {
			
		}

		@Override
		protected final void onPostExecute(Object result) {

			// Skipped after cancellation, which onStop triggers, and when nothing changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object objects[]) {

			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {

				// Two settings drive the pass: whether cached files are used at all, and whether
				// queued items download automatically.
				boolean useCachedFiles = CacheSettings.isCacheEnabled();
				boolean autoQueueNext = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// When the service plays another list, serviceItem is an empty item, and the
					// current checks below compare against it.
					boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem serviceItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean current = item.isSameAs(serviceItem);

						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// A cached flag with no usable file is cleared. A DOWNLOADED entry is
							// promoted to cached when its file exists and reset to NONE otherwise.
							// Example: a cached file deleted from disk turns cached true into
							// false.
							if (cacheItem.cached) {

								// cached file must still exist

								if (!(useCachedFiles && activity.hasCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (useCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries start downloading only with auto-download on. A
							// PLAYING or STREAMING mark on a track the service is not playing
							// becomes STOPPED.
							if (autoQueueNext && state == CacheItem.CacheState.QUEUED) {

								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !current)) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track is marked STREAMING or PLAYING while playing
						// and PAUSED when paused; a stopped service leaves its mark unchanged.
						if (isSame && current) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {

					// no audio service

					int size = activity.playlist.size();
					// Without a service only the cached flags are reconciled; playback marks stay
					// as they are.
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							if (cacheItem.cached) {
								if (useCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (useCachedFiles && activity.hasCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setFlag(uri, true);
								} else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed so onPostExecute can read it as the task's Object result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
