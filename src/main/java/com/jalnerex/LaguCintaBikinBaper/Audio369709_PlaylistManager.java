/*
 * A background service that loads a playlist from a JSON file, expands the most recent playlist
 * with tracks taken from string-array resources, and saves it back, reporting each outcome through
 * local broadcasts. Work intents run one at a time on the IntentService worker thread in
 * onHandleIntent. A cancel intent is caught earlier, in onStartCommand on the main thread, so it
 * can flag the loader or expander that is already running. Each status change is kept in a field
 * and also written to shared preferences, so the static helpers can query it from other
 * components. The last loaded or expanded playlist sits in a static field that the expand and save
 * actions read.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in the background.
 */
public class Audio369709_PlaylistManager extends IntentService
{
	/**
	 * Request actions checked by onStartCommand and onHandleIntent; all start with ACTION_PREFIX.
	 */
	private static final String ACTION_LOAD     = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND   = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE     = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL   = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys read from request intents, and FILENAME, STATUS and PLAYLIST_ID are also put on
	 * outgoing broadcasts; they use a different prefix from the actions.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME            = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID        = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS              = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID         = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them; each result intent also carries CATEGORY_DEFAULT.
	 */
	private final static String BROADCAST_PREFIX          = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR           = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preference file and key under which setStatus stores the status enum's name for getStatus to
	 * read back.
	 */
	private final static String SHARED_PREF_NAME          = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager";
	private final static String PREF_STATUS               = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so after a cancel every later load or expand on this instance reports a
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load, save or expand and reached from both threads by the cancel and
	 * destroy paths; during a save the loader field holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Static, so it outlives one service instance; load and expand set it, expand and save read
	 * it.
	 */
	private static Playlist lastPlaylist = null;

	
	/**
	 * @param p the last Playlist loaded or expanded.
	 */
	static void setLastPlaylist(Playlist p)
	{
		lastPlaylist = p;
	}
	
	
	/**
	 * @return the last Playlist loaded or expanded.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	
    public Audio369709_PlaylistManager()
    {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio369709_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Must be set before any intent is handled, because every broadcast path dereferences it
    	// without a null check.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// Cancel the loader unless a save is in progress.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	// Cancelling is done by setting the loader's state directly; this is skipped while
	    	// saving, because the loader field then holds the saver and the write should finish.
	    	if (loader != null && (loader.isRunning() || loader.isPending()))
		    {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
    	}
    	// The expander is cancelled whatever the status is.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// This runs on the main thread as soon as the intent arrives, before it joins the queue,
    	// so a cancel reaches the running task instead of waiting behind it; the cancel intent is
    	// still queued by super and later ignored in onHandleIntent.
    	if (intent != null)
    	{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // With a null filename the error broadcast carries no filename extra, since
                // broadcastError skips null values.
                if (filename == null || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillis);
                // All three cancel sources are checked after loading, because loadPlaylist also
                // returns null on cancel and that case must be told apart from a plain failure.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                	if (p != null)
                	{
	                    // Tell whoever needs to know that it was loaded
	            		if (p != null)
	            		{
	            			Intent bi = new Intent();
	            			bi.setAction(BROADCAST_PLAYLIST_LOADED);
	    			    	bi.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The static field is updated before sending, so a receiver that calls
	            			// getLastPlaylist sees the new playlist.
	            			lastPlaylist = p;
	    					bi.putExtra(EXTRA_FILENAME, filename);
	            			bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            			broadcastManager.sendBroadcast(bi);
	            		}
                	}
                	else
                	{
                		// If no playlist was loaded, broadcast a message indicating the reason
                    	Intent bi = new Intent();
                    	bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	bi.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The status name carries the reason loadPlaylist set, such as STALE,
                    	// NOT_FOUND or ERROR_LOADING.
                    	bi.putExtra(EXTRA_STATUS, status.name());
                    	bi.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(bi);
                	}
                }
                else
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding always works on the playlist from the last load or expand, not on one
            	// named in the intent.
            	Playlist p = lastPlaylist;
            	if (p == null)
            	{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	String id = p.id;
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a filename that is not empty; a null filename
                // still passes this test, and savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, p.id);
                	return;
                }
                else if (p != null)
                {
                	Resources r = getResources();
                	if (r == null)
                	{
                    	p = null;
                	}
                	else
                	{
                		// The expander is built from the old playlist's id and folder, and the
                		// metadata is copied over so the expanded playlist keeps the same author,
                		// description, artwork and extras.
                		expander = new Playlist.PlaylistExpander(p.id, p.folder);
                		if (expander == null)
                		{
                        	p = null;
                		}
                		else
                		{
		                	String[] files = r.getStringArray(filesResId);
		    				String[] titles = r.getStringArray(titlesResId);
		    				String[] descriptions = r.getStringArray(descriptionsResId);
		    				String[] types = r.getStringArray(typesResId);
			            	expander.author = p.author;
			            	expander.description = p.description;
			            	expander.artwork = p.artwork;
			            	expander.extras = p.extras;
		                    p = expander.addTracks(files, titles, descriptions, types).build();
                		}
                	}
                }
                
                // Cancellation is checked again after build, because a cancel can arrive while
                // addTracks is running.
                if (expander != null && expander.isCancelled())
                {
                	p = null;
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, id);
                }
                else if (p != null)
                {
                	setStatus(PlaylistStatus.EXPANDED);
                	// Remove the previous Playlist.
                	AudioService.onPlaylistExpanded(lastPlaylist);
    				if (p != null)
    				{
    	        		// Tell whoever needs to know that it was expanded
    	    			Intent bi = new Intent();
    	    			bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			    	bi.addCategory(Intent.CATEGORY_DEFAULT);
    					lastPlaylist = p;
    	    			bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	    			broadcastManager.sendBroadcast(bi);
    				}
                	if (save)
                	{
                		// The save runs on the same worker thread, so the status goes EXPANDED,
                		// then SAVING, then SAVED or ERROR_SAVING.
                		savePlaylist(p, filename);
                	}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand().
            }
    	}
    }


    /**
     * @param filename the filename of the JSON Playlist file to load.
     * @param maxAgeMillis the maximum age of the file before it is stale; 0 or less disables the check.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
        // The loader is stored in the field before loading starts, so a cancel or onDestroy can
        // reach it while load runs.
        loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
			try
			{
				// The time is taken before loading, so age is measured from when the load began.
				// For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms
				// earlier, elapsed is greater than the maximum and the result is STALE.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
    			// On cancel the status is left as LOADING here; onHandleIntent then sets
    			// CANCELLED_LOADING.
    			if (loader.isCancelled() || loader.hasFailed())
    			{
    				// The loader was cancelled or could not parse the file.
    				if (!loader.isCancelled())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}
    			if (maxAgeMillis > 0)
    			{
	    			long elapsedMillis = nowMillis - loader.timestamp;
	    			if (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)
	    			{
	    				// A negative elapsed time means the clock was changed, so treat it as stale too.
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
	    			}
    			}
    			p = loader.toPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is told only after the status is FRESH.
    			AudioService.onPlaylistLoaded(p);
			}
    		catch (FileNotFoundException ge)
    		{
    			// This catch must come before IOException because FileNotFoundException is a
    			// subclass of it and would otherwise be swallowed as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return p;
	}

	
	/**
     * @param p the Playlist to save.
     * @param token the filename to save the JSON Playlist file as.
	 */
	private void savePlaylist(Playlist p, String token)
	{
    	if (p != null && token != null && !"".equals(token))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// A loader wrapped around the playlist does the writing; setting the SAVING status
    		// first keeps onDestroy from cancelling it.
    		loader = new Playlist.PlaylistLoader(p);
        	if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, token);
				setStatus(PlaylistStatus.SAVED);
	    		// Tell whoever needs to know that it was saved
				Intent bi = new Intent();
    			bi.setAction(BROADCAST_PLAYLIST_SAVED);
		    	bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_FILENAME, token);
    			broadcastManager.sendBroadcast(bi);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(token, null);
	}


	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the stored status matches the field before the next step
		// or broadcast.
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
		{
			// We do have a saved status, so return it
			curStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return curStatus;
	}

	
	/**
	 * These helpers read the stored status rather than the service field, so they work without a
	 * reference to the running service and return the last status written.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	
	static Intent createLoadIntent(Context c, String filename)
	{
        // An explicit intent aimed at this service.
        final Intent i = new Intent(ACTION_LOAD, null, c, Audio369709_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        i.putExtra(Audio369709_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
	}

	
	/**
	 * @param filename the file that could not be loaded or saved, or null.
	 * @param id the id of the affected Playlist, or null.
	 */
	private void broadcastError(String filename, String id)
	{
    	Intent bi = new Intent();
    	bi.setAction(BROADCAST_ERROR);
    	bi.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status travels with every error, so receivers can tell which phase failed
    	// and whether it was cancelled.
    	bi.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
    		bi.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (id != null)
    	{
    		bi.putExtra(EXTRA_PLAYLIST_ID, id);
    	}
    	broadcastManager.sendBroadcast(bi);
	}

	
	/**
	 * @return the prefix of all Audio369709.PlaylistManager actions so they can be easily shared (e.g. for Broadcast Receiver matching).
	 */
	public static String getActionPrefix()
	{
		// The request actions and result broadcasts all start with this prefix, but the extra keys
		// do not.
		return ACTION_PREFIX;
	}
	
	
	private final static String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369709.PlaylistManager.";

}
