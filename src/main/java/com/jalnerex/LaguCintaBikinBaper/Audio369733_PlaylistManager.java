/*
 * Runs playlist load, expand and save jobs on a background worker queue and reports each outcome
 * to the app through local broadcasts. Callers start the service with an intent whose action picks
 * the job, and onHandleIntent dispatches to handleActionLoad, handleActionExpand or savePlaylist,
 * which work through Playlist.PlaylistLoader and Playlist.PlaylistExpander. The resulting playlist
 * is kept in a static field shared with other classes, and AudioService is told when one is loaded
 * or expanded. Each status change is written to shared preferences so other components can query
 * it through readStatus and the is* helpers. Cancel requests are caught in onStartCommand on the
 * main thread and signalled to the worker through volatile fields.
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

public class Audio369733_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; it is replaced on a successful load or expand,
     * read by expand and save jobs, and reached by other classes through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader and expander of the job in progress; volatile because onStartCommand and onDestroy
     * run on the main thread while the worker thread replaces them. savePlaylist also replaces
     * loader with a loader used for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value written by setStatus; broadcastError and the NOT_LOADED broadcast send its name
     * so receivers learn the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; checked after a load and at the start of an expand.
     */
    private volatile boolean cancelled;

	
	/**
	 * IntentService takes the name of its worker thread through super.
	 */
	public Audio369733_PlaylistManager() {
        super("Audio369733_PlaylistManager");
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
        // onCreate runs before any intent reaches onStartCommand or onHandleIntent, so
        // broadcastManager is ready before the worker sends results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and expanding if getting destroyed
        // Prevent corruption of persisted file
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if(expander != null){
            if(expander.isRunning() || expander.isPending()){
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Can receive CANCELation requests here faster in separate thread than in onHandleIntent()
        if(intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so a running job sees
            // the cancel at once. stopSelf() with no start id stops the service, which leads to
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Super enqueues every intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // IntentService runs one intent at a time on its worker thread, so jobs never overlap and
        // loader and expander belong to the current job.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000 * 60 * 60 * 24 = 86,400,000 fits in an int before it is widened
                // to long.
                final long millisecondsBeforeStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 /*24 hours in millisecs*/);
                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = handleActionLoad(fileName, millisecondsBeforeStale);

                    // A cancel wins over any result, so a playlist that finished loading is
                    // dropped and not stored.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if(playlist != null) {
                        if(playlist != null){
                            Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(ACTION_BROADCAST_LOADED);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes here only after a load that was neither
                            // cancelled nor empty.
                            currentPlaylist = playlist;
                            playlistBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        }
                    }
                    else {
                        // Receivers read EXTRA_STATUS to learn why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent playlistBroadcast = new Intent();
                        playlistBroadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistBroadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistBroadcast);
                    }
                } else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist
                final Playlist previousPlaylist = currentPlaylist;

                if(previousPlaylist != null) {
                    final String oldPlaylistId = previousPlaylist.id;

                    // Get resource ids
                    final int filesResArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResArrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileNameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name still sets shouldSave when
                    // the flag is true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(fileNameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = handleActionExpand(previousPlaylist, filesResArrId, titlesResArrId, descriptionsResArrId, trackTypesResArrId);

                    // handleActionExpand sets this status and broadcasts itself only when
                    // cancelled was already set before it began.
                    if(status == PlaylistStatus.CANCELLED_EXPANDING){
                        // handleActionExpand has reported the cancel
                    }
                    else if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(previousPlaylist);

                        if(playlist != null){
                            Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(ACTION_BROADCAST_EXPANDED);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if(shouldSave){
                            savePlaylist(playlist, fileNameToSave);
                        }
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING keeps onDestroy from cancelling the loader while the file is written.
                setStatus(PlaylistStatus.SAVING);

                // Use current playlist
                Playlist inputPlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inputPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled separately above in onStartCommand()
            }
        }
	}

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist handleActionLoad(String fileName, long millisecondsMaxAge) {
        long now;
        // The field is assigned before load() so that a CANCEL arriving on the main thread can
        // reach this loader while it reads.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is taken before reading, so the age is measured from when loading started.
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load leaves status at LOADING and returns null; onHandleIntent then
                // notices the cancel through loader.isCancelled().
                if (!loader.isCancelled()) {
                    if (loader.hasFailed()) {
                        // can't load
                        playlist = null;
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else {
                        long ageMillis = now - loader.timestamp;
                        // A max age of 0 or less disables the staleness check. A negative age
                        // means timestamp lies in the future, for example after the clock was set
                        // back, and is treated as stale. With the default 86,400,000 ms, a file
                        // saved 25 hours ago is STALE and no playlist is returned.
                        if (millisecondsMaxAge > 0 && (ageMillis < 0 || ageMillis > millisecondsMaxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService learns of the playlist here, before onHandleIntent
                            // stores it as currentPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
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
     * Handle action Expand
     */
    private Playlist handleActionExpand(final Playlist oldPlaylist,
                                        final int trackFileNamesResArrayId,
                                        final int trackTitlesResArrayId,
                                        final int trackFullDescrsResArrayId,
                                        final int trackTypesResArrayId) {
        Playlist newPlaylist = null;
        // Only a cancel that arrived before this job started is seen here; onHandleIntent checks
        // expander.isCancelled() for one that arrives during expanding.
        if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return newPlaylist;
        }
        else if(oldPlaylist != null){
            Resources resources = getResources();
            if(resources != null) {
                // Assigned to the field before the arrays are read so that onDestroy or a CANCEL
                // can reach it.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                if(expander != null) {
                    // Four parallel arrays, one entry per track in each, are handed to addTracks
                    // together.
                    String[] trackFileNames = resources.getStringArray(trackFileNamesResArrayId);
                    String[] trackTitles = resources.getStringArray(trackTitlesResArrayId);
                    String[] trackFullDescrs = resources.getStringArray(trackFullDescrsResArrayId);
                    String[] trackTypes = resources.getStringArray(trackTypesResArrayId);
                    // Preserve other settings
                    expander.folder = oldPlaylist.folder;
                    expander.tag = oldPlaylist.tag;
                    expander.prefix = oldPlaylist.prefix;
                    expander.flag = oldPlaylist.flag;

                    // build() yields the new Playlist; if the expander was cancelled meanwhile,
                    // onHandleIntent discards it.
                    newPlaylist = expander.addTracks(trackFileNames, trackTitles, trackFullDescrs, trackTypes).build();
                }
            }
        }

        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName){
        // A null playlist, or a null or empty file name, skips writing and falls through to the
        // error path below.
        if(playlist != null && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; because status is SAVING, onDestroy will not cancel
            // it during the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(ACTION_BROADCAST_SAVED);
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(playlistBroadcast);

                // Returning here skips the shared error path below, which covers both bad input
                // and a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus in another component sees
     * the new status once this returns.
     */
    private void setStatus(PlaylistStatus newStatus){
        this.status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, 0);
        if(pref != null){
            SharedPreferences.Editor ed = pref.edit();
            if(ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN if no status was ever stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if(pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        boolean loading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return loading;
    }
    /**
     * Also true while EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper){
        boolean saving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return saving;
    }

    /**
     * Builds a LOAD intent for startService; the max age of 0 turns off the staleness check in
     * handleActionLoad, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context activityOrApplication, String fileName){
        final Intent intent = new Intent(ACTION_LOAD, null, activityOrApplication, Audio369733_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Unlimited age
        return intent;
    }

    // Broadcasts
    private void broadcastError(String fileName, String oldPlaylistId){
        Intent playlistBroadcast = new Intent();
        playlistBroadcast.setAction(ACTION_BROADCAST_ERROR);
        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            playlistBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(oldPlaylistId != null) {
            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(playlistBroadcast);
    }

    /**
     * Name of the preferences file that holds the "STATUS" key shared by setStatus and readStatus.
     */
    private static final String PREFERENCES_NAME = "com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager";
    private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369733.PlaylistManager.";
    // Extras use a prefix without the "Audio369733" part
    private static final String EXTRA_PREFIX = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.";
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Request actions: LOAD, EXPAND and SAVE run in onHandleIntent, and CANCEL is acted on in
     * onStartCommand.
     */
    public static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
    ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
    ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
    ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Keys for both the request intents this service reads and the broadcasts it sends.
     */
    public static final String
    EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Actions of the local broadcasts; each is sent with CATEGORY_DEFAULT, and ERROR and
     * NOT_LOADED carry EXTRA_STATUS.
     */
    public static final String
    ACTION_BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
    ACTION_BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
    ACTION_BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
    ACTION_BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
    ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


}
