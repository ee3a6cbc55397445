/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued requests on
 * the IntentService worker thread, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static status helpers. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read, so LOAD or setCurrentPlaylist must run
 * before them. Cancellation arrives on the main thread in onStartCommand and reaches the worker
 * through volatile flags and the loader and expander states.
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

public class Audio369698_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.jalnerex.LaguCintaBikinBaper.Audio369698";
    /**
     * Intent actions and broadcast names all begin with this prefix, so receivers can match them
     * by prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    protected static final String EXTRA_FILENAME = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    /**
     * Name of the private SharedPreferences file that setStatus writes and getStatus reads;
     * STATUS_PREFERENCE is the only key used in it.
     */
    static final String LOCAL_PREFERENCES_NAME = PACKAGE + ".PlaylistManager";
    static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Shared by every instance and by callers of the static accessors; EXPAND and SAVE act on
     * whatever it holds when their intent is handled.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(final Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and checked after a load and before an expansion; nothing in this class
     * resets it to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio369698_PlaylistManager() {
        super("Audio369698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancel is handled here rather than in onHandleIntent because the worker thread is
            // busy with the queued request; super still queues this intent, but onHandleIntent
            // matches none of its branches for it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the maximum age is 86400000 ms (24 hours); a value of 0 or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped if cancel arrived meanwhile.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        if (currentPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                   }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // These are string-array resource IDs; the four arrays are passed in the same
                    // order to addTracks, and a missing extra gives ID 0.
                    final int filesPtr      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesPtr     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descPtr       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesPtr = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesPtr);
                                final String[] titles = resources.getStringArray(titlesPtr);
                                final String[] descriptions = resources.getStringArray(descPtr);
                                final String[] trackTypes = resources.getStringArray(trackTypesPtr);

                                // The expander takes over the current playlist's url, file name,
                                // folder and expansion time before tracks are added, so build()
                                // starts from those values.
                                expander.url = playlist.url;
                                expander.fileName = playlist.fileName;
                                expander.folder = playlist.folder;
                                expander.expandedAt = playlist.expandedAt;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel that lands during addTracks or build wins over any result, matching
                    // the order used for loading.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // The expanded playlist replaces the current one and EXPANDED is
                            // broadcast before the optional save, so a save failure does not undo
                            // the expansion.
                            currentPlaylist = expandedPlaylist;
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or empty name leads savePlaylist to
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and is fresh; in every other case it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms
                    // before now, age exceeds the limit and the result is STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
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
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the playlist to write it, and it replaces the load
            // loader in the shared field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // The return skips the error path below, which is reached both for invalid input
                // and for an IOException during save.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is written first so broadcasts carry the new name; commit writes synchronously, so
     * the stored status is updated before the next step of the request.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(LOCAL_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored name must match a
     * PlaylistStatus constant, since valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(LOCAL_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            final String status = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is always present; file name and playlist id are added only when known, so
     * receivers must allow for them being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
}
