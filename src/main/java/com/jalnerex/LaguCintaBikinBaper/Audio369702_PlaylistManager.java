/*
 * Runs playlist jobs one at a time on the IntentService worker thread. Load intents read a
 * playlist file and check its age, expand intents build a larger playlist from the current one
 * plus string-array resources, and save intents write the current playlist to a file. Each step
 * records a status in a volatile field and in shared preferences, so static helpers can report
 * progress to any context. Results go out as local broadcasts named with the action prefix, and a
 * successful load or expand replaces the static current playlist. Cancel intents take effect in
 * onStartCommand, on the main thread.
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

public class Audio369702_PlaylistManager extends IntentService {
    /**
     * Every action, and every broadcast action sent below, is this prefix plus a suffix, so
     * receivers must build their filters from the same prefix.
     */
    private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369702.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD = Audio369702_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio369702_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio369702_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Audio369702_PlaylistManager.getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; the cancel path writes them from one thread and
     * the job reads them from the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance between intents; expand and save act
     * on whatever the last load or expand stored here.
     */
    private static Playlist currentPlaylist;

    public Audio369702_PlaylistManager() {
        super("Audio369702_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled when the service is destroyed,
        // except while the status is SAVING, so a save in progress is not flagged as cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)
                && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is acted on here because onHandleIntent handles intents one at a time and would
        // only reach the cancel after the current job ended; the worker later reads the flag and
        // the cancelled loader and expander states.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent, but onHandleIntent ignores it because it
        // matches no action branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 86400000 ms, which is 24 hours, counts
                // as stale.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once; a null filename is simply left out
                // of the error broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist p = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins even when a playlist was
                    // returned, so a cancelled load never replaces the current playlist.
                    if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is stored before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Audio369702_PlaylistManager.setCurrentPlaylist(p);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent
                                .setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist defaultPlaylist = Audio369702_PlaylistManager.getCurrentPlaylist();
                // Expanding needs a playlist stored earlier by a load or an expand.
                if (defaultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String rawId = defaultPlaylist.id;
                    // The resource IDs default to 0, which is not a valid resource ID, so callers
                    // must pass all four string arrays for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra asks for it and the filename is not
                    // empty; a missing filename still passes this test and then ends in
                    // ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    // The cancel flag is checked only before building; a cancel that arrives
                    // during the build is seen through the expander's own state below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylist.id);
                        return;
                    }
                    else if (defaultPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            this.expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.folder);
                            if (this.expander != null) {
                                final String[] fileNames = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's id, folder,
                                // category, options, description and extras, and gains the tracks
                                // read from the four arrays.
                                this.expander.category = defaultPlaylist.category;
                                this.expander.options = defaultPlaylist.options;
                                this.expander.description = defaultPlaylist.description;
                                this.expander.extras = defaultPlaylist.extras;
                                final Playlist.PlaylistExpander expander = this.expander.addTracks(fileNames, titles, descriptions, trackTypes);
                                newPlaylist = expander.build();
                            }
                            else {
                                newPlaylist = null;
                            }
                        }
                        else {
                            newPlaylist = null;
                        }
                    }
                    else {
                        newPlaylist = null;
                    }
                    // rawId was captured before building, so error broadcasts carry the id of the
                    // playlist that was being expanded.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(defaultPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio369702_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on this same worker thread right after the expanded
                        // broadcast, so any later queued intent waits until the file is written.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently stored; with none stored this ends in
                // ERROR_SAVING and an error broadcast.
                this.savePlaylist(Audio369702_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh; every other outcome returns null,
     * and the status says why, except after a loader cancel. The time is read before load, so the
     * age counts from when loading started. Example: with a max age of 86400000, a file timestamp
     * 90000000 ms before that time gives an age above the max, so STALE; a timestamp after the
     * start time gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.playlistFile != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    final long ageMilliSecs = currentTimeMillis - this.playlistFile.timestamp;
                    // A max age of 0 or less turns the age check off, which is what
                    // createLoadIntent relies on.
                    if ((maxAgeMillisecs > 0L) && ((ageMilliSecs < 0L) || (ageMilliSecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The new loader replaces playlistFile, so a cancel or destroy during the save sees this
     * loader rather than an earlier one; onDestroy leaves it untouched while the status is SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(p);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(savedIntent);
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made right after a change sees
     * the new value.
     */
    private void setStatus(final PlaylistStatus statusVal) {
        this.status = statusVal;
        final SharedPreferences prefs =
                this.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369702.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", statusVal.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; valueOf would throw on a name that is not a
     * PlaylistStatus constant, but only setStatus writes this key and it stores enum names.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369702.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                value =
                        PlaylistStatus.valueOf(prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus value = getStatus(context);
        return (value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus value = getStatus(context);
        return (value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 disables the staleness check, so a load started through this intent accepts a
     * file of any age.
     */
    static Intent createLoadIntent(final Context cont, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, cont, Audio369702_PlaylistManager.class);
        intent.putExtra(Audio369702_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio369702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name goes with every error so receivers can tell a failure from a cancellation;
     * the filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
