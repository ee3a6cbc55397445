/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app as a LocalBroadcastManager broadcast built from the action
 * and extra constants below. Cancel requests are caught early in onStartCommand on the main
 * thread, which flags the running loader or expander so that the worker thread drops its result.
 * The current playlist lives in a static field so it survives between service instances. Every
 * status change is also written to SharedPreferences, so other components can query it through the
 * static status helpers without binding to the service.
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

public class Audio369711_PlaylistManager extends IntentService {


    //
    // BROADCAST ACTIONS
    //

    private static final String ACTION_PREFIX = "com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager.";

    /**
     * Exposes the shared prefix so callers can build or match action strings in this namespace.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * All result broadcasts sit under this sub-prefix, which keeps them apart from the request
     * actions that use the action. sub-prefix.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    // Broadcast actions sent by this service. The main app should intercept
    // these returns from its service.

    private static final String BROADCAST_ERROR_ACTION =
            BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";


    //
    // INTENT ACTIONS
    //

    // Intent actions received by this service. The main app should invoke these
    // by using service routines in this service. This service returns some
    // broadcast actions (from those listed above) to the main app.

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Cancel is acted on in onStartCommand rather than onHandleIntent, so it is not queued behind
     * the request it is meant to stop.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    //
    // INTENT ACTION PARAMETERS
    //

    private static final String EXTRA_PREFIX = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.";

    /**
     * Public because the same key is used both in requests and in the loaded, saved, not-loaded
     * and error broadcasts, so receivers can match a result to its file.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum allowed age in milliseconds of a loaded playlist; zero or less turns the freshness
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //
    // INTENT BRODCAST PARAMETERS
    //

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name at broadcast time, so receivers can tell causes such as
     * NOT_FOUND, STALE or CANCELLED_LOADING apart.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // The current playlist
    private static Playlist loadedPlaylist = null;

    // The current loader;
    private volatile Playlist.PlaylistLoader loader = null;

    // The current expander;
    private volatile Playlist.PlaylistExpander expander = null;

    // The current status
    private volatile PlaylistStatus  status=PlaylistStatus.UNKNOWN;

    // This is true if we have received a cancel from the service
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, before any intent is handled, and used for every result broadcast.
     */
    private LocalBroadcastManager broadcastManager;


    //
    // ACCESSOR METHODS
    //
        static void setLoadedPlaylist(Playlist playlist) {
            loadedPlaylist = playlist;
        }

        static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
        }


        //
        // CONSTRUCTORS
        //
        public Audio369711_PlaylistManager() {
            // IntentService uses this name for its worker thread.
            super("Audio369711_PlaylistManager");
        }


        //
        // ANDROID LIFECYCLE METHODS
        //

        public void onCreate()
        {
            super.onCreate();

            broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        /**
         * While a save runs, the loader field holds the saver made by savePlaylist, so it is left
         * alone to let the save finish; otherwise a loader still running or saving is marked
         * cancelled, and a pending or running expander is cancelled in any status.
         */
        public void onDestroy()
        {
            // Cancel any ongoing loading if no save is in progress
            if (status!= PlaylistStatus.SAVING)
            {
                // Cancel the loading
                if (loader != null)
                {
                    if (loader.isRunning() || loader.isSaving())
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
            }
            // Cancel the expanding
            if (expander != null)
            {
                if (expander.isPending() || expander.isRunning())
                {
                    expander.cancel();
                }
            }

            super.onDestroy();
        }


        /**
         * IntentService queues each start intent for its single worker thread, so a cancel handled
         * there would wait behind the load or expand it targets; checking it here on the main
         * thread reaches the running loader or expander at once. The intent still goes to super,
         * and the worker later ignores it.
         */
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if (intent!= null )
            {
                String action = intent.getAction();
                if (ACTION_CANCEL.equals(action))
                {
                    // When the cancel intent is received, set the flag
                    // the background thread can check. Then ask the background
                    // thread to cancel loading or expanding, and finally stop the
                    // service.
                    cancelled = true;

                    // Cancel the loading
                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    // Cancel the expanding
                    if (expander != null)
                    {
                        expander.cancel();
                    }

                    stopSelf();
                }
            }
            return super.onStartCommand (intent, flags, startId);

        }

        @Override
        protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_LOAD.equals(action)) {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With the extra absent the limit is 86400000 ms, that is 24 hours;
                    // createLoadIntent sets it to 0, which skips the age check.
                    final long max_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                    setStatus(PlaylistStatus.LOADING);
                    // An absent or empty filename ends the request with ERROR_LOADING; a null name
                    // is left out of the error broadcast.
                    if (filename == null || "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename,null);
                        return;

                    }
                    // loadPlaylist returns null for a missing, stale, failed or cancelled load and
                    // leaves the reason in status.
                    Playlist playlist = loadPlaylist(filename, max_millisecs);
                    // A cancel seen after loading overrides the result, so even a playlist that
                    // was read successfully is dropped and loadedPlaylist keeps its old value.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;

                    }
                    // Broadcast table loaded to main app using service.
                    if (playlist!=null)
                    {
                        if (playlist!=null) {
                            // Send playlist loaded broadcast
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after the cancel check, and
                            // before the broadcast, so receivers can read it via
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME,filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // The not-loaded broadcast carries the status that loadPlaylist left, such
                        // as NOT_FOUND, STALE or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);

                    }
                }
                else if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works from the currently loaded playlist; with none, the request
                    // ends with ERROR_EXPANDING and an error broadcast with neither filename nor
                    // id.
                    final Playlist playlist = Audio369711_PlaylistManager.loadedPlaylist;
                    Playlist new_playlist = null;
                    final String old_playlist_id;
                    if (playlist!=null) {
                        old_playlist_id = playlist.id;
                        // Each resource id defaults to 0 when its extra is absent and is passed
                        // straight to getStringArray.
                        final int file_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int title_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int description_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int playlist_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        boolean save_after_expanding = false;
                        // Saving after expansion is skipped for an empty filename; a null filename
                        // still reads the flag, and savePlaylist then ends with ERROR_SAVING.
                        if (!("".equals(filename))) {
                            save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        }
                        // When cancelled, no expander is built, so the cancel is reported and the
                        // request ends here.
                        if (cancelled) {
                            // Report the cancel
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander starts from the old playlist's id and folder and
                                // copies its header, footer, style and extras, so the new playlist
                                // keeps those and takes its tracks from the four resource arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null) {
                                    String files[] = res.getStringArray(file_res_id);
                                    String titles[] = res.getStringArray(title_res_id);
                                    String descriptions[] = res.getStringArray(description_res_id);
                                    String playlist_types[] = res.getStringArray(playlist_type_res_id);
                                    // Copy section wide attributes from loadedPlaylist
                                    expander.header = playlist.header;
                                    expander.footer = playlist.footer;
                                    expander.style = playlist.style;
                                    expander.extras = playlist.extras;
                                    // Create the new expanded playlist
                                    new_playlist = expander.addTracks(files, titles, descriptions, playlist_types).build();
                                }
                            }
                        }

                        // A cancel that arrives while addTracks or build runs is checked only
                        // after building, so the built playlist is discarded and loadedPlaylist
                        // keeps the old one.
                        if (expander!=null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, old_playlist_id);
                            return;
                        }
                        if (new_playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is given the playlist from before expansion, because
                            // loadedPlaylist is replaced only in the block below.
                            AudioService.onPlaylistExpanded(playlist);

                            // Save the new expanded playlist to loadedPlaylist, and
                            // also send broadcast with reference to the new playlist ID
                            if (new_playlist!=null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = new_playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save runs after the expanded broadcast and uses the new
                            // playlist, so receivers get the expanded result before the saved or
                            // error broadcast.
                            if (save_after_expanding) {
                                savePlaylist(new_playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, old_playlist_id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,null);
                    }

                }
                else if (ACTION_SAVE.equals(action)) {
                    // Saves whatever loadedPlaylist holds; a null playlist or a missing filename
                    // ends with ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
               }
                else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand
                }
            }
        }

        /**
         * Handle action ACTION_LOAD in the provided background thread with the provided
         * parameters.
         */
        private Playlist loadPlaylist(String filename, long millisecs) {
            // Each load gets a fresh loader stored in the field so onStartCommand and onDestroy
            // can cancel it; the local loadedPlaylist shadows the static field, which this method
            // never sets.
            loader = new Playlist.PlaylistLoader();
            Playlist loadedPlaylist = null;
            if (loader != null) {
                try {
                    // The clock is read before loading, so the age is measured from when the
                    // request started, not from when reading finished.
                    long  now = System.currentTimeMillis();
                    loader.load(this, filename);
                    // A cancelled load leaves the status at LOADING and returns null;
                    // onHandleIntent then reports it as cancelled.
                    if (loader.isCancelled() || loader.hasFailed())
                    {
                        // Loading was cancelled or failed; a failure is kept in the status.
                        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    else
                    {
                        // Check time non-stale timeout
                        long age_millisecs = now - loader.timestamp;
                        if (millisecs > 0
                                && (age_millisecs < 0 || age_millisecs > millisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent runs its cancel
                            // check and sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }

                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);

                }
            }
            return loadedPlaylist;
        }


        /**
         * Handle action ACTION_SAVE in the provided background thread with the provided
         * parameters.
         */
        private void savePlaylist(Playlist playlist, String filename) {
            // Only a non-null playlist with a non-empty filename is written; success sets SAVED,
            // broadcasts the filename and returns early, while bad arguments or an IOException
            // fall through to ERROR_SAVING and an error broadcast.
            if (playlist!=null && filename!=null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The new loader replaces the field, which is why onDestroy leaves it alone while
                // the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent saveIntent = new Intent();
                        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
                        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        saveIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(saveIntent);
                        return;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);

        }

        /**
         * Keeps the status both in the field, which broadcastError reads for the status extra, and
         * in SharedPreferences under "STATUS" as the enum name; commit writes synchronously, and
         * the preferences file name must match the one getStatus reads.
         */
        private void setStatus(PlaylistStatus playlist_status)
        {
            status = playlist_status;
            SharedPreferences prefs =
                    getSharedPreferences(
                            "com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager",
                            Context.MODE_PRIVATE);
            if (prefs!=null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null)
                {
                    editor.putString("STATUS",status.name());
                    editor.commit();
                }
            }

        }

        /**
         * Reads the value setStatus stored, so it works from any component with a context, even
         * while the service is not running; with nothing stored it returns UNKNOWN.
         */
        static PlaylistStatus getStatus(ContextWrapper context)
        {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs =
                    context.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369711.PlaylistManager", Context.MODE_PRIVATE);
            if (prefs!=null && prefs.contains("STATUS"))
            {
                String status_name = prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_name);

            }
            return status;

        }


        static boolean isExpanding(ContextWrapper context)
        {
            PlaylistStatus status = getStatus(context);
            return (status==PlaylistStatus.EXPANDING);
        }
        /**
         * Each helper reads the stored status once, so its answer can change as soon as the worker
         * thread calls setStatus again.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context)
        {
            PlaylistStatus status = getStatus(context);
            return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper context)
        {
            PlaylistStatus status = getStatus(context);
            return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
        }


        /**
         * Builds an explicit load request for this service; the max age of 0 disables the
         * staleness check, so a readable playlist is accepted whatever its timestamp.
         */
        static Intent createLoadIntent(Context context, String filename)
        {
            Intent intent = new Intent(ACTION_LOAD,null,context,Audio369711_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME,filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
            return intent;
        }

        /**
         * Every error broadcast carries the current status name, which tells the cause apart;
         * filename and playlist id are added only when non-null, so receivers must treat both as
         * optional.
         */
        private void broadcastError(String filename,String playlist_id)
        {
            Intent errorIntent = new Intent();
            errorIntent.setAction(BROADCAST_ERROR_ACTION);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra(EXTRA_STATUS, status.name());
            if (filename!=null)
            {
                errorIntent.putExtra(EXTRA_FILENAME,filename);
            }
            if (playlist_id!=null)
            {
                errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlist_id);
            }
            broadcastManager.sendBroadcast(errorIntent);

        }
    }
