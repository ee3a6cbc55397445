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

/*
	Handles loading, expanding, and saving playlists in a background thread.
	Sends local broadcasts when a playlist is loaded, expanded or saved,
	or when an error condition arises.
	Playing the actual audio is not done in this class; loaded playlists
	are handed to the AudioService.
*/
public class Audio369704_PlaylistManager extends IntentService {
	
	// These are the actions that can be passed in our Intents.
	private static final String actionPrefix =
		"com.jalnerex.LaguCintaBikinBaper.Audio369704.PlaylistManager.";
    private static final String ACTION_LOAD =
    	actionPrefix+"action.LOAD";
    private static final String ACTION_EXPAND =
    	actionPrefix+"action.EXPAND";
    private static final String ACTION_SAVE =
    	actionPrefix+"action.SAVE";
    private static final String ACTION_CANCEL =
    	actionPrefix+"action.CANCEL";
    
    // These are the actions of the Intents we send out.
    private static final String BROADCAST_ERROR =
    	actionPrefix+"broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
    	actionPrefix+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    	actionPrefix+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    	actionPrefix+"broadcast.PLAYLIST_SAVED";
    
    // These are the keys we use in our Intent "extra" data.
    private static final String EXTRA_FILES_RES_ID =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
    	"com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    
    // This is the interface to the shared preferences
    // that keeps track of what we're doing at any given time.
    private static final String SHARED_PREFS_FILE_NAME =
    	"com.jalnerex.LaguCintaBikinBaper.Audio369704.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    
    // We have only one playlist at a time.
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    // The current status. It is also stored in the shared preferences,
    // so the static getStatus(ContextWrapper cw) method can inquire
    // of the current state from places where we won't receive broadcasts.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set when a Cancel action Intent arrives.
    private volatile boolean cancelled = false;
    
    // We keep references to our PlaylistLoader and PlaylistExpander,
    // so that we can cancel them easily.
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

	public Audio369704_PlaylistManager() {
		super("Audio369704_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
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
		// Cancel any loading or expanding that's still in progress,
		// unless we're saving.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is saving is left alone, so a save in progress runs to completion even
			// when the service is destroyed.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker thread, so setting the volatile flags here is what lets a running load or expand
        // see the cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	// Cancel any loader or expander that is currently at work.
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	// We handle it here, at the time we receive the Intent,
        	// rather than waiting for onHandleIntent(Intent).
        	stopSelf();
        }
        // The cancel Intent is still queued through super, so onHandleIntent also sees it; its
        // branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// get the Intent's central action
		    final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	// Read the data from the extras.
		    	// The default maximum age is one day.
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// 24*60*60*1000 = 86,400,000 ms; the product fits in an int before widening to
		    	// long. A value of zero or less turns off the staleness check in loadPlaylist.
		    	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    			24*60*60*1000);
		    	// Don't try to load the playlist if we don't have a filename.
		    	Playlist playlist = null;
		    	if (filename != null && !"".equals(filename)) {
			    	// Actually load the new playlist.
			    	playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel during the load makes loadPlaylist return null, which must be
					// reported as cancelled rather than as "not loaded".
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
						return;
					}
		    	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
		    	}
	        	// If the load was successful,
	        	// broadcast a notice to anyone who might care.
				if (playlist != null) {
			        if (playlist != null) {
				        // save the playlist and broadcast the news
			    		final Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = playlist;
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        	broadcastManager.sendBroadcast(broadcastIntent);
			        }
				} else {
		    		// Reached for a stale, missing or unreadable file; the status set by
		    		// loadPlaylist says which, and receivers read it from EXTRA_STATUS.
		    		final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        	broadcastManager.sendBroadcast(broadcastIntent);
				}
			
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Get the current playlist from the static variable.
		        Playlist oldPlaylist = currentPlaylist;
		        if (oldPlaylist != null) {
			        // save the ID from the original playlist
			        String playlistId = oldPlaylist.id;
			    	// A missing extra yields 0, which is no valid resource ID, so getStringArray
			    	// throws for it.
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
			    	// A null filename still counts as true here; savePlaylist then rejects it and
			    	// broadcasts ERROR_SAVING.
			    	final boolean saveAfterExpanding =
			    			(!"".equals(filename))
			    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	Playlist playlist = null;
			    	// If we have been cancelled, don't even bother trying to expand a Playlist.
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, oldPlaylist.id);
			    		return;
			    	} else {
				    	if (oldPlaylist != null) {
					    	final Resources resources = getResources();
					    	if (resources != null) {
					    		expander = new Playlist.PlaylistExpander(
					    				oldPlaylist.id,
					    				oldPlaylist.folder);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackNames = resources.getStringArray(trackTypesResId);
									// We want to build the new Playlist based on the old one,
									// so copy the paths to the new object...
									expander.folder = oldPlaylist.folder;
									expander.cacheFolder = oldPlaylist.cacheFolder;
									expander.titleFolder = oldPlaylist.titleFolder;
									expander.descriptionFolder = oldPlaylist.descriptionFolder;
									// ...then expand it for real.
					    			playlist = expander.addTracks(files, titles, descriptions, trackNames)
					    					.build();
					    		}
					    	}
				        }
			    	}
			    	// If we were cancelled expanding, we want to broadcast an error,
			    	// rather than end up with a null playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Let the service release the previous playlist.
						AudioService.onPlaylistExpanded(oldPlaylist);
				        if (playlist != null) {
				        	// Save the playlist and broadcast the news.
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	currentPlaylist = playlist;
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastIntent);
				        }
			        	// If we've optionally been told to save the expanded playlist,
				        // do so as part of the Expand operation.
				        if (saveAfterExpanding) {
				        	// The save runs on this same worker thread, so the saved broadcast
				        	// always follows the expanded broadcast.
				        	savePlaylist(playlist, filename);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        }
		    } else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
		    } else if (ACTION_CANCEL.equals(action)) {
		        // In this case, onStartCommand() already did all the work.
		    }
	    }
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A playlist that is loaded and fresh is also handed to the AudioService.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		    	// The time is taken before the load, so the time spent loading does not add to the
		    	// age.
		    	final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load has been cancelled or failed, stop here.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// A negative age means the file is dated in the future; the check below treats
				// that as stale too.
				final long age = now - loader.timestamp;		    	    	
				if (maxAgeMillis > 0	// a zero age means never stale
		    			&& (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
		    	} else {
		    		// Here is where we actually read the file into memory.
		    		playlist = loader.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// tell the service to do the rest of the work
				    AudioService.onPlaylistLoaded(playlist);
					return playlist;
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
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy's check now sees this saving loader
			// instead of any earlier one.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
		    		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null playlist, an empty or null filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * This writes with commit() rather than apply() so the status is on disk before any broadcast
	 * that follows; getStatus in another component then reads the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings =
    			getSharedPreferences(SHARED_PREFS_FILE_NAME,Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
	        	// Store the enum value by converting it to the string name first.
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	// Reads the status stored in the shared preferences.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
    			contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME,Context.MODE_PRIVATE);
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			if (settings.contains(STATUS_PREF_KEY))
				// Do the reverse, from strings to enums.
				status = PlaylistStatus.valueOf(
						settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// Whether a playlist is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	// Whether a playlist is being loaded or expanded.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	// Whether a playlist is being saved or expanded.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	// We want a convenient way to send out these intents,
	// and this is it.
	static Intent createLoadIntent(Context ctx, String filename) {
		// A max age of 0 disables the staleness check, so a file loaded this way is never rejected
		// as stale.
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio369704_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	// Our catch-all alert about errors.
	// There may or may not be a file name or playlist ID,
	// but we always send our status.
	private void broadcastError(String filename, String playlistId) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status is read from the field, so callers must call setStatus before calling this.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

}
