/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, recording each
 * stage as a status in shared preferences and reporting outcomes through local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader and keeps the result only when it is within the
 * allowed age. An expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, carries over the playback state, and can go straight on to a save. A
 * cancel is caught in onStartCommand on the main thread, where it sets a flag and cancels the
 * running tasks. Static helpers let other components read the stored status without a service
 * instance.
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

public class Audio369728_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager.";
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand, so it can
	 * reach a task the worker thread is already running.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent by broadcastError with the status name at the time of the call and, where known, the
	 * filename or playlist id.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";		
	
	// Extras
	private static final String EXTRA_PREFIX = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read by expand unless the filename extra is the empty string; a null filename still lets the
	 * save run, and the save then ends in ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * A load defaults to one day (86400000 ms) when this extra is absent; zero or a negative value
	 * turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the status name on error and not-loaded broadcasts, so receivers learn why no
	 * playlist arrived.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Shared preferences holding the status
	private static final String PREFS_NAME = "com.jalnerex.LaguCintaBikinBaper.Audio369728.PlaylistManager";

	/**
	 * Exposes the prefix so receivers can match the broadcast actions built from it.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	} // getActionPrefix	
	
	/**
	 * Static, so it survives between service instances; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist g_currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p_currentPlaylist) {
		g_currentPlaylist = p_currentPlaylist;
	} // setCurrentPlaylist

	static Playlist getCurrentPlaylist() {
		return g_currentPlaylist;
	} // getCurrentPlaylist	
	
	/**
	 * Mirrored to shared preferences by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus g_status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned on the worker thread and cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander g_expandTask;
	private volatile Playlist.PlaylistLoader g_loadTask;
	/**
	 * Set only by a cancel intent and not cleared again within this instance.
	 */
	private volatile boolean m_cancelled;
	
	// to send broadcasts
	private LocalBroadcastManager m_broadcastManager;

	public Audio369728_PlaylistManager() {
		super("Audio369728_PlaylistManager");
	} // Audio369728_PlaylistManager

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running load is marked
		// cancelled and an expansion is cancelled, so the worker sees this when the call returns.
		if (g_status != PlaylistStatus.SAVING) {
			if (null != g_loadTask) {
				if (g_loadTask.isPending() || g_loadTask.isRunning()) {
					g_loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if				
			} // if
		} // if
			
		if (null != g_expandTask) {
			if (g_expandTask.isPending() || g_expandTask.isRunning()) {
				g_expandTask.cancel();
			} // if				
		} // if			
		
		super.onDestroy();
	} // onDestroy	

	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach tasks the
		// worker is busy with; the cancel intent still goes on to super and later reaches
		// onHandleIntent, which does nothing with it.
		if (p_intent != null) {
			String action = p_intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				m_cancelled = true;
				
				if (g_loadTask != null) {
					g_loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if
				
				if (g_expandTask != null) {
					g_expandTask.cancel();
				} // if
				
				// Stopping triggers onDestroy, which cancels any task that is still pending or
				// running.
				this.stopSelf();
			} // if
		} // if		
		
		return super.onStartCommand(p_intent, p_flags, p_startId);
	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent p_intent) {
		if (p_intent != null) {
			final String action = p_intent.getAction();		
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = p_intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = p_intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist result;
				// A null or empty filename fails at once with ERROR_LOADING, without touching the
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {
					// loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING.
					result = loadPlaylist(filename, maxAge);
					
					// Oops, they cancelled it
					if (m_cancelled || ((g_loadTask != null) && g_loadTask.isCancelled()) || ((g_expandTask != null) && g_expandTask.isCancelled())) {
						// Any cancel flag, whether the service-wide one, the loader's or a
						// leftover expander's, overrides the outcome, even a successful load.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					} else if (result != null) {
						// Broadcast loaded playlist
						if (result != null) {
							// Construct an intent to broadcast
							Intent intent = new Intent();
							// On success the loaded playlist becomes the shared current one before
							// the broadcast, so receivers can fetch it with getCurrentPlaylist.
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep our own copy of the current playlist
							g_currentPlaylist = result;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							m_broadcastManager.sendBroadcast(intent);							
						} // if
					} else {
						// Construct an intent to broadcast
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// No playlist: the status left by loadPlaylist tells receivers whether the
						// file was stale, missing or unreadable.
						intent.putExtra(EXTRA_STATUS, g_status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						m_broadcastManager.sendBroadcast(intent);										
					} // else					
				} // if
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				
				// Expansion works only on a playlist already loaded or set; without one it fails
				// with ERROR_EXPANDING.
				Playlist playlist = g_currentPlaylist;
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} // if
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} // if				
				
				// Each of the four ids must name a string-array resource; they are read in full
				// before any track is added.
				int filesResId = p_intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = p_intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = p_intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracksResId = p_intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = p_intent.getStringExtra(EXTRA_FILENAME);
				
				boolean save = false;
				// A save after expansion needs both the flag and a filename that isn't the empty
				// string.
				if (!"".equals(filename)) {
					save = p_intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} // if					
				
				// A cancel that arrived before this point stops the expansion before the resources
				// are read.
				if (m_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);					
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// The expander starts from the current playlist's id and folder, so
							// the result keeps the same identity with the resource tracks added.
							g_expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (g_expandTask != null) {
								// Read the track lists from the resources
								String[] audio_file = res.getStringArray(filesResId);
								String[] audio_displayname = res.getStringArray(titlesResId);
								String[] audio_description = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(tracksResId);
								// Copying the playback state lets the expanded playlist resume at
								// the same track, modes and position.
								g_expandTask.currentTrack = playlist.currentTrack;
								g_expandTask.shuffleMode = playlist.shuffleMode;
								g_expandTask.repeatMode = playlist.repeatMode;
								g_expandTask.trackPosition = playlist.trackPosition;
								result = g_expandTask.addTracks(audio_file, audio_displayname, audio_description, trackTypes).build();							
							} // if
						} // if
					} // if
				} // if/else

				// A cancel that arrived during addTracks or build outweighs the result.
				if (g_expandTask != null && g_expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					Playlist oldPlaylist = playlist;
					// AudioService is handed the old playlist before the shared reference switches
					// to the expanded result.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if (result != null) {
						// Construct an intent to broadcast
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep our own copy of the current playlist
						g_currentPlaylist = result;
						intent.putExtra(EXTRA_PLAYLIST_ID, result.id);					
						m_broadcastManager.sendBroadcast(intent);								
					} // if
					
					// The save runs in the same worker pass, and its SAVED or error broadcast
					// follows the EXPANDED one.
					if (save) {
						savePlaylist(result, filename);
					} // if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, playlistId);
				} // if					
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
				// if there is none or the filename is empty.
				setStatus(PlaylistStatus.SAVING);
			
				Playlist playlist = g_currentPlaylist;
				String filename = p_intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled
			} // if			
		} // if
	} // onHandleIntent	

	/**
	 * Reads the file through a new loader kept in g_loadTask so that cancel and onDestroy can
	 * reach it; it returns a playlist only when the file is fresh, and every other outcome returns
	 * null with the reason left in the status.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxAge) {
		Playlist result = null;
		g_loadTask = new Playlist.PlaylistLoader();
		if (null != g_loadTask) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				g_loadTask.load(this, p_filename);
				if (!(g_loadTask.isCancelled() || g_loadTask.hasFailed())) {
					long age = now - g_loadTask.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
					// the limit and the status is STALE; a timestamp in the future (negative age)
					// is stale too, and maxAge 0 accepts any age.
					if (p_maxAge > 0 && (age < 0 || age > p_maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = g_loadTask.toPlaylist(this);					
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the fresh playlist here, before the caller
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} // if/else
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // if/else
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch
		} // if
		
		return result;
	} // loadPlaylist

	/**
	 * Writes the playlist through a loader that wraps it; on success it broadcasts SAVED and
	 * returns early, while a null playlist, a null or empty filename or an IOException all fall
	 * through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist p_playlist, String p_filename) {
		if (p_playlist != null && p_filename != null && !"".equals(p_filename)) {
			// Expansion may have left the status as EXPANDED
			setStatus(PlaylistStatus.SAVING);				

			// Kept in g_loadTask; onDestroy leaves it alone while the status is SAVING, so the
			// write is not cancelled.
			g_loadTask = new Playlist.PlaylistLoader(p_playlist);
			if (null != g_loadTask) {
				try {
					g_loadTask.save(this, p_filename);				
					setStatus(PlaylistStatus.SAVED);
					
					// Construct an intent to broadcast
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, p_filename);
					m_broadcastManager.sendBroadcast(intent);											
										
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} // catch
			} // if				
		} // if
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename, null);	
	} // savePlaylist

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * getStatus called from elsewhere sees the new value straight away.
	 */
	private void setStatus(PlaylistStatus p_status) {
		g_status = p_status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			// Store the status in the shared preferences
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", p_status.name());
				editor.commit();
			} // if
		} // if				
	} // setStatus

	/**
	 * Reads the stored status rather than the instance field, so callers need no service instance;
	 * it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper p_contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = p_contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);						
			} // if
		} // if
		
		return result;
	} // getStatus
	
	static boolean isExpanding(ContextWrapper p_contextWrapper) {
		boolean result = false;
		
		if (getStatus(p_contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		} // if
		
		return result;
	} // isExpanding	

	static boolean isLoadingOrExpanding(ContextWrapper p_contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(p_contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		} // if
		
		return result;
	} // isLoadingOrExpanding	

	static boolean isSavingOrExpanding(ContextWrapper p_contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = getStatus(p_contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		} // if
		
		return result;
	} // isSavingOrExpanding	
	
	
	
	/**
	 * A maximum age of 0 switches off the staleness check, so a load started from this intent
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context packageContext, String p_filename) {
		Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio369728_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, p_filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	} // createLoadIntent

	/**
	 * Reports the status current at the time of the call, so callers set the status first; the
	 * filename and playlist id extras are added only when they aren't null.
	 */
	private void broadcastError(String p_filename, String p_playlistId) {
		// Construct an intent to broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, g_status.name());
		if (p_filename != null) {
			intent.putExtra(EXTRA_FILENAME, p_filename);
		} // if
		if (p_playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
		} // if			
		m_broadcastManager.sendBroadcast(intent);		
	} // broadcastError
	
} // Audio369728_PlaylistManager
