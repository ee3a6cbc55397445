/*
 * Loads, expands and saves playlists on the service's worker thread, and reports each outcome as a
 * local broadcast whose action starts with the shared prefix. onHandleIntent dispatches on the
 * intent action: load runs through loadPlaylist, expand feeds string-array resources into a
 * Playlist.PlaylistExpander built from the current playlist, and save runs through savePlaylist,
 * either directly or after an expansion that asks for it. A successful load or expansion replaces
 * the static current playlist, which is shared by every instance and by other components. Status
 * is kept both in a volatile field and in private SharedPreferences, so the static helpers can
 * query it from anywhere. Cancel intents are acted on in onStartCommand on the main thread, so
 * they reach a job that is already running.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369724_PlaylistManager extends IntentService {
	static final String actionPrefix = "com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.";
	static final String actionLoad = actionPrefix + "action.LOAD";
	static final String actionExpand = actionPrefix + "action.EXPAND";
	static final String actionSave = actionPrefix + "action.SAVE";
	static final String actionCancel = actionPrefix + "action.CANCEL";
	static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	static final String broadcastError = actionPrefix + "broadcast.ERROR";
	/**
	 * Extras use a different prefix from the actions, one without "Audio369724", so senders must
	 * use these constants rather than build names from getActionPrefix.
	 */
	static final String extraStatus = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
	static final String extraPlaylistId = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
	static final String extraFilename = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
	static final String extraMaxAgeMillisecs = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String extraFilesResId = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
	static final String extraTitlesResId = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String extraSaveAfterExpanding = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These three fields are volatile because the worker thread writes them in onHandleIntent,
	 * while onStartCommand and onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance. It is set on the worker thread after a load
	 * or expansion, and read by the expand and save actions and through the static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio369724_PlaylistManager() {
		super("Audio369724_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so a save is not interrupted when
		// the service is destroyed. Otherwise a loader that is still loading or saving is marked
		// CANCELLED, and the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// The volatile field is copied into a local, so the check and the write act on the
			// same object even if the worker thread replaces the field in between.
			Playlist.PlaylistLoader loaderTmp = loader;
			if (loaderTmp != null && (loaderTmp.isRunning() || loaderTmp.isSaving())) {
				// Ask the running loader to stop
				loaderTmp.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		Playlist.PlaylistExpander expanderTmp = expander;
		if (expanderTmp != null && (expanderTmp.isRunning() || expanderTmp.isPending())) {
			expanderTmp.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued for onHandleIntent, so cancelling reaches the
			// job currently running instead of waiting behind it. The cancel intent is still
			// passed to super and queued afterwards, where onHandleIntent ignores it.
			if (actionCancel.equals(action)) {
				cancelled = true;
				Playlist.PlaylistLoader loaderTmp = loader;
				if (loaderTmp != null) {
					loaderTmp.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				Playlist.PlaylistExpander expanderTmp = expander;
				if (expanderTmp != null) {
					expanderTmp.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio369724_PlaylistManager.extraFilename);
				// When the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				// createLoadIntent sends 0 instead, which turns the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra(Audio369724_PlaylistManager.extraMaxAgeMillisecs, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist that did load is still
					// discarded and reported as CANCELLED_LOADING. An expander left over from an
					// earlier expand on this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(broadcastPlaylistLoaded);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(Audio369724_PlaylistManager.extraFilename, filename);
								broadcastIntent.putExtra(Audio369724_PlaylistManager.extraPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra carries whatever loadPlaylist set, for example
							// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistNotLoaded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio369724_PlaylistManager.extraStatus, status.name());
							broadcastIntent.putExtra(Audio369724_PlaylistManager.extraFilename, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// Expansion works only on the current playlist. Without one it fails with
				// ERROR_EXPANDING, and the error broadcast carries neither a filename nor an id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(Audio369724_PlaylistManager.extraFilesResId, 0);
					int titlesResId = intent.getIntExtra(Audio369724_PlaylistManager.extraTitlesResId, 0);
					int descriptionsResId = intent.getIntExtra(Audio369724_PlaylistManager.extraDescriptionsResId, 0);
					int trackTypesResId = intent.getIntExtra(Audio369724_PlaylistManager.extraTrackTypesResId, 0);
					String filename = intent.getStringExtra(Audio369724_PlaylistManager.extraFilename);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (
									!"".equals(filename) 
									&& intent.getBooleanExtra(Audio369724_PlaylistManager.extraSaveAfterExpanding, false));
					Playlist expandedPlaylist = null;
					// This checks for a cancel that arrived before expansion started, so no
					// expander is built at all in that case.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is stored in the field before addTracks runs, so a
								// cancel on the main thread can reach it while tracks are being
								// added. It takes the folder and the title, description and type
								// bases from the current playlist.
								expander = new Playlist.PlaylistExpander(playlistId, playlist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = playlist.folder;
									expander.titleBase = playlist.titleBase;
									expander.descriptionBase = playlist.descriptionBase;
									expander.typeBase = playlist.typeBase;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel takes priority over a built result: an expanded playlist is dropped
					// if the expander reports being cancelled.
					if (expander != null && expander.isCancelled()) { // cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist from before the expansion; the
						// expanded one becomes current just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastPlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Audio369724_PlaylistManager.extraPlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (actionSave.equals(action)) {
				// SAVING is set before the save starts, so onDestroy leaves the loader running.
				// savePlaylist then sets SAVING again, or sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio369724_PlaylistManager.extraFilename);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null unless the loader finished without being cancelled or failing and its data is
	 * fresh enough. For example, with a timestamp taken 10,000 ms before now and a limit of
	 * 3,600,000 ms, the age of 10,000 is within the limit, so the result is FRESH. A negative age,
	 * meaning a timestamp in the future, counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a new loader that does the writing. It replaces the
			// field, so a cancel through onStartCommand can mark it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastPlaylistSaved);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio369724_PlaylistManager.extraFilename, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Also persisted so that other components can query the status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus on any thread sees the new value once this
		// returns. The preferences name must match the one in getStatus.
		SharedPreferences prefs = getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. The stored string is always an enum name,
	 * because setStatus writes status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A maximum age of 0 disables the staleness check, so a playlist loaded through this intent is
	 * never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio369724_PlaylistManager.actionLoad, 
				null, context, Audio369724_PlaylistManager.class);
		intent.putExtra(Audio369724_PlaylistManager.extraFilename, filename);
		intent.putExtra(Audio369724_PlaylistManager.extraMaxAgeMillisecs, (long)0);
		return intent;
	}
	
	/**
	 * The extra carries the status current at the time of the call, and the filename and id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio369724_PlaylistManager.extraStatus, status.name());
		if (filename != null) {
			intent.putExtra(Audio369724_PlaylistManager.extraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio369724_PlaylistManager.extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
}
