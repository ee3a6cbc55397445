/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so other components can poll it through
 * getStatus and its helpers. Cancel requests are handled at once in onStartCommand on the main
 * thread, which flags the service and cancels the live loader or expander that the worker is
 * using. The loaded or expanded playlist is kept in the static currentPlaylist, which expand and
 * save read, so a load or setCurrentPlaylist must come before either.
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

public class Audio369703_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this prefix; the extra keys do not, as
     * they lack the Audio369703 segment.
     */
    public static String getActionPrefix() {
        return "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.";
    }
    
    private static final String ACTION_LOAD
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
    		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME
    		= "com.jalnerex.LaguCintaBikinBaper.Audio369703.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used when a load intent carries
     * no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L;
    // A maximum age of zero accepts a saved playlist of any age
    private static final long MAX_AGE_ALWAYS = 0L;
    
    /**
     * Static so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save; it is kept in a field so cancel and onDestroy can reach
     * whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcaster;


    public Audio369703_PlaylistManager()
    {
        super("Audio369703_PlaylistManager");
        
        // This only sets the in-memory value; the persisted status keeps its last value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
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
    	
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is writing a save is left running; only a loader that is still loading is
    	// marked cancelled, while the expander is cancelled in any state.
    	if (status != PlaylistStatus.SAVING
    			&& loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (builder != null
    			&& (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// the worker is busy; the super call still queues the intent, and onHandleIntent then
    	// ignores it.
    	if (intent != null &&
        		ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if (builder != null) {
        		builder.cancel();
        	}
        	
        	stopSelf();
        }
		
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent passes zero
                // instead, which accepts any age.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	
		            broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMs);
                    
                    // Cancellation is checked after loading so that a load interrupted part way is
                    // reported as cancelled rather than as a missing playlist.
                    if (cancelled
                    		|| (loader != null && loader.isCancelled())
                    		|| (builder != null && builder.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	
                    	broadcastError(filename, null);
                    } else if (playlist == null) {
        	            Intent i = new Intent();
        	            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	            i.addCategory(Intent.CATEGORY_DEFAULT);
        	            i.putExtra(EXTRA_STATUS, status.name());
        	            i.putExtra(EXTRA_FILENAME, filename);
        	            broadcaster.sendBroadcast(i);
                    } else {
	                    Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when a load succeeds; a failed load
                        // keeps the previous one.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load, expand or setCurrentPlaylist left in
                // the static field.
                Playlist playlistInput = currentPlaylist;
                
                if (playlistInput == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
	                String playlistId = playlistInput.id;
	                // A missing resource id extra defaults to zero.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                Playlist playlistOutput = null;
	                final boolean isFilenameValid = (!"".equals(filename));
	                // Saving needs both the extra and a filename that isn't empty; savePlaylist
	                // itself rejects a null name with ERROR_SAVING.
	                boolean shouldSaveOutput = (isFilenameValid && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                
	                // A cancel that arrived before expansion starts skips building the expander
	                // entirely.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistInput.id);
	                	return;
	                } else {
	                	playlistOutput = expandPlaylist(playlistInput, filesResId, titlesResId, descriptionsResId, trackTypesResId);
	                }
	                
	                // Cancelled during expansion: the playlist id taken before expanding
	                // identifies which playlist was abandoned.
	                if (builder != null && builder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (playlistOutput == null) {
	        	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	        	    } else {
	        	    	setStatus(PlaylistStatus.EXPANDED);
	        	    	// AudioService is given the input playlist, and currentPlaylist is
	        	    	// switched to the expanded output only afterwards.
	        	    	AudioService.onPlaylistExpanded(playlistInput);
	        	    	
	        	        Intent i = new Intent();
	                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlistOutput;
	                    i.putExtra(EXTRA_PLAYLIST_ID, playlistOutput.id);
	                    broadcaster.sendBroadcast(i);
	                    
	                    // The save runs on the same worker thread straight after the broadcast, so
	                    // the status moves from EXPANDED to SAVING and then to SAVED or
	                    // ERROR_SAVING.
	                    if (shouldSaveOutput) {
	                		savePlaylist(playlistOutput, filename);
	                	}
	        	    }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// A null current playlist reaches savePlaylist, which answers with ERROR_SAVING
            	// and an error broadcast.
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Builds a new playlist from four parallel string-array resources, carrying over the input's
     * id, folder, description, author, category and artwork.
     */
    private Playlist expandPlaylist(Playlist playlistInput, int filesResId, int titlesResId,
    		int descriptionsResId, int trackTypesResId) {
    	Resources resources = getResources();
    	
    	if (resources == null) {
    		return null;
    	}
    	
    	// Assigned to the field before the arrays are read so that a cancel from the main thread
    	// can reach this expander while it runs.
    	builder = new Playlist.PlaylistExpander(playlistInput.id, playlistInput.folder);
    	
    	if (builder == null) {
    		return null;
    	}
    	
    	String[] files = resources.getStringArray(filesResId);
    	String[] titles = resources.getStringArray(titlesResId);
    	String[] descriptions = resources.getStringArray(descriptionsResId);
    	String[] trackTypes = resources.getStringArray(trackTypesResId);
    	Playlist.PlaylistExpander expander = builder;
    	expander.description = playlistInput.description;
    	expander.author = playlistInput.author;
    	expander.category = playlistInput.category;
    	expander.artwork = playlistInput.artwork;
    	return expander.addTracks(files, titles, descriptions, trackTypes).build();
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // The time is taken before the load, so age measures from when the load began.
                // Example: maxAge 86,400,000 and a timestamp 3,600,000 ms earlier give age
                // 3,600,000, which is within range and yields FRESH.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
	                long age = current - loader.timestamp;
	                
	                // A max age of zero or less accepts any timestamp; otherwise a negative age,
	                // meaning a timestamp after the load began, counts as STALE.
	                if (maxAgeInMs <= 0
	                	|| (age >= 0 && age <= maxAgeInMs)) {
	                	playlist = loader.toPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                } else {
	                	setStatus(PlaylistStatus.STALE);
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
    
    /**
     * Wraps the playlist in a new loader stored in the field; with the status at SAVING, onDestroy
     * leaves it alone, though a cancel intent still marks it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	if (loader != null) {
		        try {
		            loader.save(this, filename);
		            
		            setStatus(PlaylistStatus.SAVED);
		            Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_SAVED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            i.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(i);
		        } catch (IOException e) {
		            e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
		        }
        	}
	    }
    }
    
    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (sp != null) {
        	SharedPreferences.Editor spe = sp.edit();
        	
        	if (spe != null) {
	        	spe.putString(PREF_STATUS, s.name());
	        	spe.commit();
	        }
        }
    }
    
    /**
     * Reads the persisted status rather than the instance field, so callers without the service
     * instance get the last recorded step, or UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	if (sp != null && sp.contains(PREF_STATUS)) {
    		s = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return s;
    }
    
    static boolean isExpanding(ContextWrapper wrapper)
    {
    	return (getStatus(wrapper)
    			== PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load or an expansion is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
    	PlaylistStatus s = getStatus(wrapper);
    	return (s == PlaylistStatus.LOADING
    				|| s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a save or an expansion is recorded as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
    	PlaylistStatus s = getStatus(wrapper);
    	return (s == PlaylistStatus.SAVING
    				|| s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Uses MAX_AGE_ALWAYS so the saved playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio369703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				MAX_AGE_ALWAYS);
        
        return intent;
    }
    
    /**
     * Every error broadcast carries the current status name; the filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name()); // never null
        if (filename != null) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }
}
