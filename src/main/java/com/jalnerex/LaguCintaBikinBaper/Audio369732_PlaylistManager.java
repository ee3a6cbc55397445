/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome through local broadcasts. A successful load or expansion puts the resulting
 * playlist in a static shared slot, which EXPAND and SAVE then read, so an expansion needs an
 * earlier successful load. Every step records its status both in a volatile field and in a
 * SharedPreferences entry, which the static getStatus helpers read from any ContextWrapper. CANCEL
 * is acted on in onStartCommand, on the thread that delivers the start request, by setting a flag
 * and cancelling the current loader and expander, which the worker checks when its step returns.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.  Clients communicate by sending it Intents
 * and listening for specific Broadcasts.
 */
public class Audio369732_PlaylistManager extends IntentService
{
    // Scope for our SharedPreferences file.
    private static final String PREFS_NAME = "com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager";

    // Prefix for all intents.
    private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.action.";

    // Prefix for all broadcasts.
    private static final String BROADCAST_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369732.PlaylistManager.broadcast.";

    // Age in ms beyond which we will consider an autosaved gpl to be stale.
    private static final long DEFAULT_EXPIRATION_AGE = 1000 * 60 * 60 * 24;  // 1 day

    // Actions built from the above prefix.
    private static final String ACTION_LOAD          = ACTION_PREFIX + "LOAD";
    /**
     * EXPAND reads the playlist in the shared slot, so it fails with ERROR_EXPANDING unless a LOAD
     * or EXPAND has already succeeded in this process.
     */
    private static final String ACTION_EXPAND        = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE          = ACTION_PREFIX + "SAVE";
    /**
     * CANCEL does its work in onStartCommand rather than waiting its turn in the worker queue; its
     * later pass through onHandleIntent does nothing.
     */
    private static final String ACTION_CANCEL        = ACTION_PREFIX + "CANCEL";

    // Broadcasts via our LocalBroadcastManager.
    private static final String PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load is not cancelled but yields no playlist, which covers STALE, NOT_FOUND and
     * ERROR_LOADING; it carries the status name and the filename.
     */
    private static final String PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * ERROR carries the current status name, so receivers can tell a cancellation from a failure,
     * plus the filename and playlist id when they are known.
     */
    private static final String ERROR                = BROADCAST_PREFIX + "ERROR";

    // Constants for intent keys and config info.
    private static final String EXTRA_FILENAME                       = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    /**
     * The four *_RES_ID extras name string-array resources read during EXPAND; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID                   = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                  = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID            = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID             = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID                    = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                         = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or below makes LOAD accept the saved playlist whatever its age; when the extra
     * is absent, the age limit is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS              = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING           = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants for storing our shared state in SharedPreferences.
    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    // Our manager and loader/expander.
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this reference, so onDestroy and CANCEL act on whichever
     * loader was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here, so after a CANCEL every later LOAD on this instance reports
     * CANCELLED_LOADING and every EXPAND stops at once.
     */
    private volatile boolean cancelled;

    public Audio369732_PlaylistManager()
    {
        // The name passed to the superclass labels the worker thread.
        super("Audio369732_PlaylistManager");
    }

    // The playlist most recently loaded or expanded, shared with the rest of the app.
    static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }
    static Playlist getSharedPlaylist() { return sharedPlaylist; }
    /**
     * Static, so the playlist outlives this service instance and is visible to any caller in the
     * same process; it is held only in memory.
     */
    private static Playlist sharedPlaylist;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Used for sending broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel anything we might be doing, unless saving seems to be going on.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly; the SAVING check keeps an
            // ongoing save from being cancelled, because saves reuse the loader field.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handle a cancel request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Our onHandleIntent() will pick up the following later...
            cancelled = true;

            // Cancel things immediately, whether or not we're really doing anything.
            if (loader != null) {
                // Both objects are cancelled even if idle or finished; the worker sees their
                // cancelled state once its current step returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass call still queues this CANCEL intent for onHandleIntent like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null) {

            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Get initial settings.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  DEFAULT_EXPIRATION_AGE);
                // A null or empty filename fails before any file access; the ERROR broadcast
                // includes the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt to load the specified playlist file.  If maxAge <= 0,
                // must get the playlist regardless of its age.
                playlist = loadPlaylist(filename, maxAge);

                // Finish up, if not cancelled.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    // Cancellation is checked after the load returns and overrides whatever status
                    // loadPlaylist set, even FRESH; such a playlist is neither stored in the
                    // shared slot nor broadcast, although AudioService.onPlaylistLoaded has
                    // already been called with it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared slot is filled before the broadcast is sent, so receivers
                        // that call getSharedPlaylist() see the new playlist.
                        setSharedPlaylist(playlist);
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // The status extra holds the reason set by loadPlaylist, such as STALE or
                    // NOT_FOUND.
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Get initial settings.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                Playlist oldPlaylist = getSharedPlaylist();  // May be null if no load yet.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plId = oldPlaylist.id;  // For broadcast
                // An id of 0 names no resource, so getStringArray below would throw
                // Resources.NotFoundException, which this method does not catch.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveIt = (!"".equals(filename)) &&
                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                        false);

                // Perform the expansion.
                if (cancelled) {
                    // We've been cancelled already, obviously.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {

                    // Get the Resources, so we can get the arrays.
                    Resources res = getResources();

                    // Expand the playlist now.
                    if (res != null) {
                        // The expander starts from the old playlist's id and folder, and the lines
                        // below copy its current track, position, shuffle and repeat modes so
                        // playback state carries over.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                 oldPlaylist.folder);
                        if (expander != null) {

                            // The four arrays are passed to addTracks() together, so they are
                            // expected to describe the same tracks in the same order.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.currentTrack = oldPlaylist.currentTrack;
                            expander.trackPosition = oldPlaylist.trackPosition;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.repeatMode = oldPlaylist.repeatMode;
                            // build() produces the new playlist, which replaces the old one in the
                            // shared slot only after the cancel and null checks below.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Finish up, if not cancelled.
                if (expander != null && expander.isCancelled()) {
                    // A cancel arriving during addTracks or build is seen here; the result is
                    // dropped and the shared slot keeps the old playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                    return;
                }

                // Note any failure to expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                    return;
                }

                // Expansion succeeded.  Notify AudioService, setSharedPlaylist(),
                // update our status, send the Broadcast, and (optionally) save
                // the playlist, if requested.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told with the old playlist, before the shared slot switches to
                // the new one.
                AudioService.onPlaylistExpanded(oldPlaylist);

                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction(PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    setSharedPlaylist(playlist);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }

                if (saveIt) {
                    // The save runs on this same worker thread after the EXPANDED broadcast and
                    // moves the status on to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Save the current playlist, if any.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the shared slot; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancel handled early in onStartCommand().
            }
        }
    }

    /**
     * Loads through a new PlaylistLoader kept in the loader field so a CANCEL can reach it, and
     * returns a playlist only when the load neither failed nor was cancelled and its timestamp is
     * within maxAge; each normal return leaves a status naming the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist;

        // Attempt to load the specified playlist file.  If maxAge <= 0,
        // must get the playlist regardless of its age.
        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Finish up, if not cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {

                    // Don't even check for expiration now.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Check expiration.
                long age = now - loader.timestamp;
                // Example: with maxAge of one day (86,400,000 ms) and a file saved two hours
                // earlier, age is 7,200,000 and the result is FRESH; a timestamp later than now
                // gives a negative age, which is STALE unless maxAge is 0 or below.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, so
                // a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it and kept in the loader field;
     * a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Send a PLAYLIST_SAVED broadcast.
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);

                // Done.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only on failure, because the success path returns from inside the try.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so once this returns getStatus elsewhere sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus by any instance
     * of this service, even one already destroyed; outcome states such as FRESH or ERROR_LOADING
     * make all three false.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Helper method to create a LOAD intent for the given file that ignores the
    // age of the saved playlist.  Clients may always call startService on the result.
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio369732_PlaylistManager.ACTION_LOAD, null,
                                   context, Audio369732_PlaylistManager.class);
        intent.putExtra(Audio369732_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check.
        intent.putExtra(Audio369732_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        (long)0);  // Always force a new load
        return intent;
    }

    /**
     * The status extra comes from the current status field, so callers set the failure status
     * before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String plId)
    {
        Intent result = new Intent();
        result.setAction(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (plId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, plId);
        }
        broadcastManager.sendBroadcast(result);
    }
}
