/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. It records the status of the last operation
 * both in a volatile field and in shared preferences, so other components can poll it through the
 * static helpers. A load reads a file through a PlaylistLoader, checks its age and stores the
 * result as the static current playlist. Expand and save act on whatever playlist is current at
 * that time, so they depend on an earlier load or setCurrentPlaylist call. A cancel request is
 * seen in onStartCommand on the main thread, before its queued intent reaches the worker, and it
 * flags the running loader or expander.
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
 * PlaylistManager service that loads, expands and saves playlists in a background thread
 */
public class Audio369721_PlaylistManager extends IntentService {

    /**
     * <p>Action to specify that the service must load a playlist file, given by {@link #EXTRA_FILENAME}</p>
     * <p>This action finishes by broadcasting the loaded playlist in case of success or an error in case of failure</p>
     */
    public static final String ACTION_LOAD = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.LOAD";
    /**
     * EXPAND builds a new playlist from the current one plus four string-array resources named by
     * the *_RES_ID extras. SAVE writes the current playlist to the file given by EXTRA_FILENAME.
     */
    public static final String ACTION_EXPAND = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.SAVE";

    /**
     * <p>Action to specify that the service must stop loading a playlist</p>
     */
    public static final String ACTION_CANCEL = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A load intent without this extra uses one day (86400000 ms). A value of 0 or less turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Saving after expansion happens only when this flag is true and EXTRA_FILENAME is not the
     * empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.broadcast.ERROR";
    /**
     * Carried by the NOT_LOADED and ERROR broadcasts as the name of the status at the moment of
     * sending.
     */
    public static final String EXTRA_STATUS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    /**
     * Assigned in onCreate, and every broadcast sent from onHandleIntent relies on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * @return The action prefix
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_* and BROADCAST_* constants, but not the EXTRA_* keys,
        // which lack the "Audio369721." segment.
        return "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager.";
    }

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset, so each later load or expand in the same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save. A cancel or onDestroy stops it by setting its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current playlist is held statically so other components can reach it
    static void setCurrentPlaylist(Playlist playlist) { Audio369721_PlaylistManager.currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    private static Playlist currentPlaylist;

    public Audio369721_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio369721_PlaylistManager");
    }

    @Override
    public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save already in progress can
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //Called before onHandleIntent()
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // After the flags are set, super.onStartCommand still queues this intent, and
                // onHandleIntent then ignores it.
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
                // Intents built by createLoadIntent pass 0 here, which turns the staleness check
                // off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once, and the error broadcast carries only the
                // status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This is checked after loading because a cancel may arrive while load() runs.
                    // An expander cancelled by an earlier request also counts.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(Audio369721_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers that
                            // call getCurrentPlaylist see it. The status is already FRESH, set by
                            // loadPlaylist.
                            Audio369721_PlaylistManager.setCurrentPlaylist(playlist);
                            playlistLoadedBroadcastIntent.putExtra(Audio369721_PlaylistManager.EXTRA_FILENAME, filename);
                            playlistLoadedBroadcastIntent.putExtra(Audio369721_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                        return;
                    }
                    // This is reached with no playlist and no cancellation. The status is then
                    // what loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent playlistNotLoadedBroadcastIntent = new Intent();
                    playlistNotLoadedBroadcastIntent.setAction(Audio369721_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedBroadcastIntent.putExtra(Audio369721_PlaylistManager.EXTRA_STATUS, status.name());
                    playlistNotLoadedBroadcastIntent.putExtra(Audio369721_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(playlistNotLoadedBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio369721_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four IDs must be supplied. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, and the default 0
                    // is never a valid resource ID.
                    int filesInRawId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesInRawId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsInRawId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesInRawId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which is not equal to "", so the flag alone
                    // decides. savePlaylist then rejects the null and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // This checks a cancel that arrived before the expansion started, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that a cancel or onDestroy on
                            // the main thread can stop it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String [] filesInRaw = resources.getStringArray(filesInRawId);
                                String [] titlesInRaw = resources.getStringArray(titlesInRawId);
                                String [] descriptionsInRaw = resources.getStringArray(descriptionsInRawId);
                                String [] typesInRaw = resources.getStringArray(typesInRawId);
                                // The expanded playlist keeps the name, folder, tag and category
                                // of the current playlist.
                                playlistExpander.name = playlist.name;
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.tag = playlist.tag;
                                playlistExpander.category = playlist.category;
                                expanded = playlistExpander.addTracks(filesInRaw, titlesInRaw, descriptionsInRaw, typesInRaw).build();
                            } else
                                expanded = null;
                        } else
                            expanded = null;
                    } else
                        expanded = null;
                    // Cancellation wins even when addTracks() returned a result, so a cancelled
                    // expansion is never published or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist as it was before expansion,
                        // before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(Audio369721_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // read the expanded version.
                            Audio369721_PlaylistManager.setCurrentPlaylist(expanded);
                            playlistExpandedBroadcastIntent.putExtra(Audio369721_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // The save runs after the expanded broadcast. The status then moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expanded, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // There is no current playlist, for example because nothing was loaded, so the
                    // error carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename makes savePlaylist end in
                // ERROR_SAVING.
                savePlaylist(Audio369721_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Called after onStartCommand()
                //Do nothing
            }
        }
    }

    /**
     * Loads a playlist from a file in internal storage
     * @param filename the playlist filename
     * @param maxAge the maximum age in milliseconds, or 0 or less to accept any age
     * @return The loaded playlist, or null if it is stale, missing, cancelled or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // The loader goes into the shared field before load() so a concurrent cancel can mark it
        // while the file is being read.
        Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            // The time is taken before the read, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            loader = playlistLoader;
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: now = 1,000,000 and timestamp = 900,000 give age = 100,000. With maxAge
                // 86,400,000 the playlist is FRESH, and with maxAge 50,000 it is STALE. A negative
                // age, meaning a timestamp in the future, also counts as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves a playlist to a file in internal storage
     * @param playlist the playlist to be saved
     * @param filename the filename in internal storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader that wraps the playlist. Because the status is
            // SAVING, onDestroy will not cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            else try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedBroadcastIntent = new Intent();
                playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistSavedBroadcastIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps track of the status of the last operation and saves it to a shared preferences file
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This name must match the one in getStatus, or the static helpers would read a different
        // file.
        final String sharedPrefsName = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager";
        SharedPreferences  sharedPrefs = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor  editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so another component calling
                // getStatus sees the value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String sharedPrefsName = "com.jalnerex.LaguCintaBikinBaper.Audio369721.PlaylistManager";
        SharedPreferences  sharedPrefs = ctx.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted value, not the field, so they work from any context without
     * a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that asks this service to load a playlist
     * @param ctx the context
     * @param filename the playlist filename in internal storage
     * @return the intent to be used to request this operation to the service
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // An explicit intent naming this class, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio369721_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename); //the filename of the playlist to be loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the age check
        return intent;
    }

    /**
     * The status is read from the field, so callers must call setStatus before this, and every
     * call site here does so. Null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorBroadcastIntent);
    }
}
