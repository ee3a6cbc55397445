/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus track lists in string-array
 * resources, and SAVE writes the current playlist to a file. The current playlist lives in a
 * static field that other classes also read and set. Each step records its status both in a
 * volatile field and in SharedPreferences, where the static helpers read it. Results go out as
 * local broadcasts, while CANCEL is acted on in onStartCommand on the main thread so it reaches a
 * job that is already running.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369729_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
     * reads it on the main thread. Error broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so every LOAD or EXPAND this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so cancelling always targets the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND; onDestroy and CANCEL cancel it if it is still pending or running.
     */
    private volatile Playlist.PlaylistExpander builder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist handed between jobs: LOAD and EXPAND replace it on success, EXPAND and SAVE read
     * it, and other classes swap it through the accessors below. Being static, it outlives this
     * service instance.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio369729_PlaylistManager() {
        super("Audio369729_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once so every broadcast from the worker thread goes through the same local
        // manager, which delivers only inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is doing a save and is left running; an expansion is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldExit = false;
        if (intent != null) {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent: onStartCommand runs on the main thread
            // as each intent arrives, whereas onHandleIntent takes intents one at a time, so a
            // CANCEL there would only run after the job it should stop.
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                shouldExit = true;
                if (builder != null)
                    builder.cancel();
                shouldExit = true;
            }
        }
        // Stopping the service leads to onDestroy, which again cancels any loader or builder still
        // pending or running.
        if (shouldExit)
            stopSelf();
        // The CANCEL intent still goes to the superclass and is queued, but onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day (86,400,000 ms) count as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading finishes, so a cancel that arrived mid-load still ends
                    // in an ERROR broadcast with status CANCELLED_LOADING instead of a loaded
                    // playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast the success intent
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared field is set before the broadcast goes out, so a receiver
                            // calling getSharedPlaylist sees the new playlist; the broadcast
                            // itself carries only the file name and id.
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // another class replaces the shared one meanwhile.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    String sourceId = sourcePlaylist.id;
                    Playlist result = null;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // falls back to 0, which getStringArray cannot resolve and answers with
                    // Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String destinationFilename = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag set and a file name other than ""; a
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(destinationFilename) && intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the source id and folder, and the lines below
                            // copy description, author, artwork and category, so the built
                            // playlist keeps the source's identity with the resource tracks added.
                            builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.artwork = sourcePlaylist.artwork;
                                builder.category = sourcePlaylist.category;
                                Playlist.PlaylistExpander builderResult = builder.addTracks(files, titles, descriptions, trackTypes);
                                result = builderResult.build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build that returned a
                    // playlist after being cancelled is still reported as CANCELLED_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast the success intent
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (result != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = result;
                            playlistExpandedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers learn of the
                        // expansion before the save ends with PLAYLIST_SAVED or ERROR.
                        if (save)
                            savePlaylist(result, destinationFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is shared when this intent is handled; with no shared playlist or
                // no file name, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME"));
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; it's handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load finished and its timestamp is fresh.
     * Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), or sets no new status if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // load began.
                final long millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed, nothing to return; a failure is kept in the status
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long deltaMillisecs = millisecs - loader.timestamp;
                    // Example: with the default maximum of 86,400,000 ms and a file stamped
                    // 90,000,000 ms before the start, delta exceeds the limit and the result is
                    // STALE. A negative delta, meaning a stamp later than the start, is stale too.
                    // A maximum of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // decides whether a cancel overrides it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, its superclass, so a missing file
                // yields NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED with the file
     * name. It broadcasts ERROR with status ERROR_SAVING when the playlist or name is missing or
     * when writing throws IOException.
     */
    private void savePlaylist(Playlist result, String destinationFilename) {
        if (result == null || destinationFilename == null || "".equals(destinationFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL reach the save, while onDestroy skips it
            // because status is SAVING.
            loader = new Playlist.PlaylistLoader(result);
            if (loader == null)
                return;
            try {
                loader.save(this, destinationFilename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", destinationFilename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(destinationFilename, null);
            }
        }
    }

    /**
     * Keeps the status in memory for this instance and in private preferences for the static
     * getters; commit writes synchronously, so a reader elsewhere sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, or UNKNOWN if none was written; a stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        final boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        final boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * The max age of 0 disables the staleness check, so a file loaded through this intent is never
     * reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.action.LOAD", null, context, Audio369729_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The status extra is read from the field, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String sourceId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
        if (sourceId != null)
            errorIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", sourceId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Shared by the action and broadcast names; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.jalnerex.LaguCintaBikinBaper.Audio369729.PlaylistManager.";
    }

}
