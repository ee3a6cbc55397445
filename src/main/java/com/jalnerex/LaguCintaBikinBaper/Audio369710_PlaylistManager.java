/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step also records a PlaylistStatus in shared preferences, so other
 * components can poll it through the static getStatus helpers. Requests arrive as intents carrying
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. Cancel is handled in onStartCommand on
 * the main thread, so it can flag the loader or expander that onHandleIntent is running. A
 * successful load or expand stores its playlist in a static field, and expand and save read their
 * input from it, so a load or setCurrentPlaylist call has to come first.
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

public class Audio369710_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of this service and outlives a destroyed instance
     * while the process lives; it is replaced only after a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status set through setStatus; broadcastError and the not-loaded broadcast send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read or cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile; savePlaylist also reuses this field for the loader that
     * writes the file.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Audio369710_PlaylistManager() {
        super("Audio369710_PlaylistManager");
    }

    /**
     * Lets a caller provide the input for a later expand or save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio369710_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio369710_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An in-flight load is cancelled, but a save is left running when the status is SAVING,
     * because store then holds the saving loader; the expander is cancelled only while it is
     * pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isSaving()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy; the cancel intent is still passed to super, gets queued, and
     * does nothing when it reaches onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio369710_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent returnIntent;

            if (Audio369710_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio369710_PlaylistManager.EXTRA_FILENAME);
                // default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(Audio369710_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name fails at once; broadcastError omits a null filename from
                // the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked three ways: the flag from onStartCommand, the
                    // loader's own state, and an expander left from an earlier expand on this
                    // instance.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                returnIntent = new Intent();
                                returnIntent.setAction(Audio369710_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is updated before the broadcast, so
                                // receivers calling getCurrentPlaylist already see the new one.
                                Audio369710_PlaylistManager.currentPlaylist = playlist;

                                returnIntent.putExtra(EXTRA_FILENAME, filename);
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(returnIntent);
                            }
                        } else {
                            // A null playlist with no cancellation means loadPlaylist has already
                            // set STALE, NOT_FOUND or ERROR_LOADING, and that status goes out with
                            // the not-loaded broadcast.
                            returnIntent = new Intent();
                            returnIntent.setAction(Audio369710_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (Audio369710_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so that a change to the static field during the expand does
                // not alter the input.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;

                    // All four resource ids are needed; each defaults to 0, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio369710_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test when the flag is true, but savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Once cancelled, the expand stops before any work, with an error broadcast
                    // that carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        if (inputPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the id and folder of the current playlist,
                                // and the other metadata is copied onto it before tracks are
                                // added.
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    expander.description = inputPlaylist.description;
                                    expander.artwork = inputPlaylist.artwork;
                                    expander.author = inputPlaylist.author;
                                    expander.website = inputPlaylist.website;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build because onStartCommand can cancel the expander while
                    // addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(inputPlaylist);

                            if (expandedPlaylist != null) {
                                returnIntent = new Intent();
                                returnIntent.setAction(Audio369710_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // As with a load, the expanded playlist becomes current before the
                                // broadcast goes out.
                                Audio369710_PlaylistManager.currentPlaylist = expandedPlaylist;
                                returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(returnIntent);
                            }

                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING,
                            // so a later poll reports the save result.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio369710_PlaylistManager.ACTION_SAVE.equals(action)) {
                // The status is SAVING before any checks; a null current playlist or a missing
                // filename then ends as ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Audio369710_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (Audio369710_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * with the status set to STALE, NOT_FOUND or ERROR_LOADING. On cancellation it returns null
     * and leaves the status at LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned before load starts so that onStartCommand and onDestroy can cancel this loader
        // while it runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age.
                long currentTimeMillis = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long playlistAge = currentTimeMillis - store.timestamp;
                    // With maxAge 86400000 and a timestamp saved 3600000 ms before the load began,
                    // age is 3600000 and the playlist is FRESH. A timestamp later than the start
                    // time gives a negative age, which counts as stale. A maxAge of 0 or less
                    // skips the check.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        result = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!store.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        Intent returnIntent;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The saving loader is stored in the shared field, which is why onDestroy checks for
            // SAVING before cancelling it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    returnIntent = new Intent();
                    returnIntent.setAction(Audio369710_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    returnIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(returnIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. commit writes synchronously, so a getStatus call from another
     * component right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(Audio369710_PlaylistManager.SHARED_PREFERENCES, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works without a running instance and returns UNKNOWN when
     * nothing has been stored; valueOf throws IllegalArgumentException if the stored string is not
     * a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(Audio369710_PlaylistManager.SHARED_PREFERENCES, 0);
        if (preferences != null && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Audio369710_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio369710_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio369710_PlaylistManager.getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 disables the staleness check, so any stored playlist that loads is accepted
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio369710_PlaylistManager.ACTION_LOAD, null, context, Audio369710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends the current status, so callers set the error status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(Audio369710_PlaylistManager.BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(returnIntent);
    }

    /**
     * The action and broadcast names share the prefix returned by getActionPrefix, but the extra
     * keys below use a different prefix.
     */
    static final String ACTION_LOAD = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String SHARED_PREFERENCES = "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager";
    static final String STATUS = "STATUS";

    /**
     * Returns the common prefix of every action and broadcast name in this class.
     */
    public static String getActionPrefix() {
        return "com.jalnerex.LaguCintaBikinBaper.Audio369710.PlaylistManager.";
    }
}
