/*
 * A background service that loads a saved playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves it back to a file, reporting each outcome
 * through local broadcasts. onHandleIntent handles requests one at a time on the worker thread,
 * while onStartCommand handles cancel on the calling thread by setting a flag and marking the live
 * loader and expander as cancelled. The playlist passed between steps is kept in a static field,
 * so an expand or save acts on whatever the last successful load or expand stored there. Each step
 * records its status both in a field and in shared preferences, and getStatus and the isX checks
 * read it from there.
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

public class Audio369723_PlaylistManager extends IntentService
{
	//- Members
	private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369723.PlaylistManager.";
	/**
	 * Extra keys use a prefix without the Audio369723 segment, so they differ from the action
	 * names and must be built from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.";
	/**
	 * Shared preferences file that holds the last status under the key "STATUS"; getStatus reads
	 * it with any ContextWrapper, even when this service is not running.
	 */
	private static final String PREFS_NAME = "com.jalnerex.LaguCintaBikinBaper.Audio369723.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in this process see it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() so receivers can tell why a load failed or was not done.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load, save or expand replaces these with a new instance; volatile so a cancel on the
	 * main thread marks the instance currently in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true, so any later load or expand handled by this same instance reports as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	//- Current playlist
	
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	
	//- Constructor
	
	public Audio369723_PlaylistManager(){
		super("Audio369723_PlaylistManager");
	}
	
	
	//- Service lifecycle
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Created here because all handlers and broadcastError depend on it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// Cancel any ongoing loader/expander work before stopping
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)){
			if (playlistLoader.isRunning() || playlistLoader.isSaving()){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Invalidate any ongoing loading action
			}
		}
		if (playlistExpander != null){
			if (playlistExpander.isPending() || playlistExpander.isRunning()){
				playlistExpander.cancel(); // Invalidate any ongoing expanding action
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Here we are interested in handling the cancel intent only,
	 * everything else is handled in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A cancel must act here, on the main thread, because onHandleIntent is busy with earlier
		// requests and would reach the cancel intent only after they finish.
		if (intent != null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				
				// Invalidate any ongoing loading action
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Invalidate any ongoing expanding action
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		// Cancel intents are also passed on and queued, so onHandleIntent receives them and just
		// returns.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	//- IntentService interface
	
	@Override
	protected void onHandleIntent(Intent intent){
		Playlist playlist;
		Intent broadcastIntent;
		
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){

				// LOADING is set before the filename is checked, so a missing or empty filename
				// ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 × 3,600,000 = 86,400,000 ms; createLoadIntent passes 0, which
				// disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000); // Default -> one day
				if ((filename != null) && (!"".equals(filename))){
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load because a cancel can arrive while the file is being
					// read; a cancelled loader has already returned null at this point.
					if ((cancelled) || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null){
						if (playlist != null){
							// Broadcast succesful load
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else{
						// Broadcast that no playlist was loaded
						broadcastIntent = new Intent();
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status
						// extra tells the receiver which one.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding;
				// Expanding needs a playlist already in currentPlaylist; without one the request
				// falls through to ERROR_EXPANDING below.
				playlist = Audio369723_PlaylistManager.currentPlaylist;
				if (playlist != null){
					String playlistId = playlist.id;
					// Each missing array id reads as 0, and getStringArray is then asked for
					// resource 0.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test: with the save flag on, savePlaylist
					// then rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist newPlaylist = null;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null){
						Resources resources = getResources();
						if (resources != null){
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null){
								// The four arrays are handed to addTracks together, one entry per
								// track in each.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// Metadata is copied from the old playlist so the rebuilt playlist
								// keeps its description, artwork, author and extras.
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.author = playlist.author;
								playlistExpander.extras = playlist.extras;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel can arrive while addTracks or build is running, so the expander is
					// checked again before the result is used.
					if ((playlistExpander != null) && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist == null){
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// The order matters: status goes to EXPANDED, AudioService gets the old
					// playlist, and only then is currentPlaylist swapped for the new one.
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service is given the playlist as it was before expanding
					AudioService.onPlaylistExpanded(playlist);
					
					playlist = newPlaylist;
					
					if (playlist != null){						
						// Broadcast succesful expansion
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on the same worker thread, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, filename); // Save the playlist after expanding
					
					return;
				}
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(Audio369723_PlaylistManager.currentPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}
	
	
	//- Internals
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){		
		long time;
		long millisecs;
		Playlist loadedPlaylist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled during the load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return loadedPlaylist;
		
		try{
			// Load a saved playlist from the given file
			time = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
				// A cancelled load returns null without changing status; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return loadedPlaylist;
			}
			// Age is now minus the saved timestamp. For example, with maxAge 86,400,000 and a file
			// saved 90,000,000 ms earlier, the playlist is STALE and null is returned. A negative
			// age, from a timestamp in the future, also counts as stale.
			millisecs = (time - playlistLoader.timestamp);
			if ((maxAgeMillisecs > 0) && ((millisecs < 0) || (millisecs > maxAgeMillisecs))){
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			loadedPlaylist = playlistLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// The audio service is notified only for a fresh playlist.
			AudioService.onPlaylistLoaded(loadedPlaylist);
			
		}catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		// Both a playlist and a non-empty filename are required; without them nothing is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field while saving, so onDestroy, seeing status SAVING, leaves it running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		// Save the playlist to the given file
		try{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast status
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
		}catch (IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus stat){
		status = stat;
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Get current status value.
	 * 
	 * @param context Context to retrieve the status from
	 * @return <code>PlaylistStatus</code> constant
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")){
			// Reads back the enum name written by setStatus.
			stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}
	
	/**
	 * Shorthand to check if we're currently expanding.
	 * 
	 * @param context Context in which we're retrieving the status from, most likely the activity
	 * @return <code>true</code> if we're expanding, <code>false</code> if not
	 */
	static boolean isExpanding(ContextWrapper context){
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Shorthand to check if we're currently loading or expanding.
	 * 
	 * @param context Context in which we're retrieving the status from, most likely the activity
	 * @return <code>true</code> if we're loading or expanding, <code>false</code> if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		final PlaylistStatus stat = getStatus(context);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Shorthand to check if we're currently saving or expanding.
	 * 
	 * @param context Context in which we're retrieving the status from, most likely the activity
	 * @return <code>true</code> if we're saving or expanding, <code>false</code> if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		final PlaylistStatus stat = getStatus(context);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
	
	/** 
	 * Create a LOAD intent, which can be used to start or restart the playlist loading service.
	 * 
	 * @param context Context in which we're creating the intent, most likely the activity
	 * @param filename Filename where the playlist data is stored
	 * @return <code>Intent</code> with ACTION_LOAD as its action property value
	 */
	static Intent createLoadIntent(Context context, String filename){
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio369723_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so a load started with this intent accepts
		// the saved file however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Errors always carry the current status; the filename and playlist id are added only when
		// they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	//- Static accessors
	public static String getActionPrefix(){
		// Every action and broadcast name begins with this prefix.
		return ACTION_PREFIX;
	}
	
}
