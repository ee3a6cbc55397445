/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand handles cancel requests on the
 * main thread before they are queued, while onHandleIntent dispatches the other actions to
 * loadPlaylist, the inline expansion step, or savePlaylist, all of which use PlaylistLoader or
 * PlaylistExpander. Every status change goes through setStatus, which keeps it in a field for
 * broadcasts and writes it to shared preferences so readStatus and the isX helpers can query it
 * from elsewhere. The static currentPlaylist is set by a load and read by expand and save, so an
 * expand needs a successful load first.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnerex.LaguCintaBikinBaper.Playlist.PlaylistExpander;
import com.jalnerex.LaguCintaBikinBaper.Playlist.PlaylistLoader;
import com.jalnerex.LaguCintaBikinBaper.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369708_PlaylistManager extends IntentService{
	private static final String ACTION_PREFIX = 
		"com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager.";
	private static final String EXTRA_PREFIX = 
		"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.";
	
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	
	/**
	 * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named
	 * "com.jalnerex.LaguCintaBikinBaper.Audio369708.PlaylistManager".
	 */
	static final String PLAYLISTS_SHARED_PREFERENCE = 
		ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	public static final String STATUS_PARAM = "STATUS";
	
	static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = 
		EXTRA_PREFIX+"extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX+"extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
		EXTRA_PREFIX+"extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
		
	static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = 
		ACTION_PREFIX+"broadcast.ERROR";
	
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	public Audio369708_PlaylistManager() {
		super("Audio369708_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While a save is in progress, the loader field holds the saving loader and its state is
		// left alone; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//flag the cancel request and stop any running loader or expander
		if (intent != null) {
			// Cancel is caught here because onHandleIntent handles queued intents one after
			// another, so a cancel would otherwise wait behind the running load or expand. The
			// intent still goes to super and is queued, where onHandleIntent ignores it.
			final String action = intent.getAction();if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is 86400*1000 = 86,400,000 ms (one day);
				// createLoadIntent passes 0 instead, which disables the age check.
				final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400*1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || 
						loader != null && loader.isCancelled() || 
						this.expander != null && this.expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					else {
						// A null playlist without cancellation means loadPlaylist left STALE,
						// NOT_FOUND or ERROR_LOADING, and that name travels in EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so the rest of this branch works on one playlist even if the
				// static field is replaced; with no loaded playlist the request ends at
				// ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String curPlaylistId = null;
				if (playlist != null) {
					curPlaylistId = playlist.id;
					
					//Get resource ids
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still honours the extra,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean doSave = 
						"".equals(filename) ? 
							false : 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						//Get string arrays
						final Resources res = getResources();
						if (res != null) {
							expander = 
								new PlaylistExpander(playlist.id,playlist.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = 
									res.getStringArray(descriptionsResId);
								final String[] trackTypes =
									res.getStringArray(trackTypesResId);
								
								//create expanded playlist
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								newPlaylist = 
									expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Skips a second error broadcast when the cancel flag was already reported.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						//NOP: the cancellation has already been reported
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is swapped before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
						// Saving happens after the expanded broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, curPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is
	 * fresh. Age is measured from the time taken just before the load: with maxAgeMillis
	 * 86,400,000 and a timestamp 1,000 ms older, age is 1,000 and the result is FRESH. A timestamp
	 * later than now gives a negative age, which is STALE unless the limit is 0 or less. A
	 * cancelled load that did not fail leaves the status at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist mPlaylist = null;
		long now = 0;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(Audio369708_PlaylistManager.this, filename);
				
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					final long age = now - loader.timestamp;
					if ( maxAgeMillis <= 0 || 
						 (age >= 0 && age <= maxAgeMillis) ) 
					{
						mPlaylist = loader.toPlaylist(Audio369708_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(mPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return mPlaylist;
	}
	
	/**
	 * Every path sends exactly one broadcast, either PLAYLIST_SAVED or ERROR. A null playlist or a
	 * null or empty filename skips the write and falls through to ERROR_SAVING, as does an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			//NOP
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the shared loader field, which is why onDestroy checks for SAVING before
			// touching it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
			Audio369708_PlaylistManager.PLAYLISTS_SHARED_PREFERENCE, 
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(
					Audio369708_PlaylistManager.STATUS_PARAM, status.name());
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Reports UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
			Audio369708_PlaylistManager.PLAYLISTS_SHARED_PREFERENCE, 
			MODE_PRIVATE);
		if (prefs != null && 
			prefs.contains(Audio369708_PlaylistManager.STATUS_PARAM)) 
		{
			status = PlaylistStatus.valueOf(prefs.getString(
				Audio369708_PlaylistManager.STATUS_PARAM, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Builds an explicit intent targeting this service with ACTION_LOAD; pass it to startService
	 * to queue the load.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent loadIntent = new Intent(
			Audio369708_PlaylistManager.ACTION_LOAD, 
			null, ctx, Audio369708_PlaylistManager.class);
		loadIntent.putExtra( 
			Audio369708_PlaylistManager.EXTRA_FILENAME,
			filename);
		//max age in milliseconds (here, 0 means no age limit)
		loadIntent.putExtra(
			Audio369708_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
			0L); 
		
		return loadIntent;
	}
	
	/**
	 * Always carries the current status name, and adds the filename and playlist id only when they
	 * are non-null, so receivers must check for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
