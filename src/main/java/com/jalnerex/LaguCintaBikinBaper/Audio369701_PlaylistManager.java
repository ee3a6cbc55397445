package com.jalnerex.LaguCintaBikinBaper;

import static com.jalnerex.LaguCintaBikinBaper.PlaylistStatus.*;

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
 * {@link IntentService} that loads, expands and saves playlists on its own worker thread and
 * reports the results through local broadcasts.
 * <p/>
 * A receiver may be registered with an {@link android.content.IntentFilter} based on the
 * following actions:<ol> <li> {@link #ACTION_PLAYLIST_LOADED}</li> <li> {@link
 * #ACTION_PLAYLIST_NOT_LOADED}</li> <li> {@link #ACTION_PLAYLIST_SAVED}</li> <li> {@link
 * #ACTION_PLAYLIST_EXPANDED}</li> <li> {@link #ACTION_ERROR}</li> </ol>
 */
public class Audio369701_PlaylistManager extends IntentService
{
   /**
    * Static initialisation runs in textual order, so this must be set before the ACTION_*
    * constants that concatenate it; a method call is used, so reordering would yield a prefix of
    * "null".
    */
   private static final String ACTION_BASE = getActionPrefix();

   /**
    * Action to load a playlist file, on the worker thread.
    * <p/>
    * Use {@link #createLoadIntent(Context, String)} to create the Intent.
    */
   public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

   /**
    * Action to expand the current playlist with tracks from string array resources, on the worker
    * thread.
    * <p/>
    * The expanded playlist may be saved to a file with a specified name.
    */
   public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

   /**
    * Action to save a playlist.
    */
   public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

   /**
    * Action to cancel loading a playlist.
    */
   public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

   /**
    * Broadcast when a playlist is loaded.
    */
   public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

   /**
    * Broadcast if a playlist load failed.
    */
   public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE +
                                                           "broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Broadcast if a playlist has been expanded.
    */
   public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE +
                                                         "broadcast.PLAYLIST_EXPANDED";

   /**
    * Broadcast if a playlist has been saved.
    */
   public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

   /**
    * Broadcast if a load, expand or save failed.
    */
   public static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";

   /**
    * Extras share one prefix so keys from this service cannot collide with other extras on the
    * same Intent.
    */
   public static final String EXTRA_PREFIX = "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.";

   /**
    * Broadcast constant.  Forms key for status associated with broadcast Intent.
    */
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   /**
    * Broadcast constant.  Forms key for filename associated with broadcast Intent.
    */
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

   /**
    * Broadcast constant.  Forms key for playlist ID associated with broadcast Intent.
    */
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

   /**
    * Used with {@link #ACTION_LOAD} to specify the maximum age of a playlist that can be loaded.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS =
                                                      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

   /**
    * Used with {@link #ACTION_EXPAND} to specify a R.array.* integer for the files.
    */
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

   /**
    * Used with {@link #ACTION_EXPAND} to specify a R.array.* integer for the titles.
    */
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

   /**
    * Used with {@link #ACTION_EXPAND} to specify a R.array.* integer for the descriptions.
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
                                                        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

   /**
    * Used with {@link #ACTION_EXPAND} to specify a R.array.* integer for the track types.
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID =
                                                       EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   /**
    * Used with {@link #ACTION_EXPAND} to optionally save any expanded playlist to {@link
    * #EXTRA_FILENAME}.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
                                                         EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Status is persisted here so other components can read it through getStatus without binding to
    * the service.
    */
   private static final String PREFS_NAME = "com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager";
   private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

   /*
    * Implementation fields
    */

   private volatile boolean cancelled;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * assigns and uses these on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * Our local broadcast manager.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * The status used with {@link #broadcastError(String, String)}.
    * <p/>
    * Use {@link #setStatus(PlaylistStatus)} to set the status.
    */
   private volatile PlaylistStatus status = UNKNOWN;

   /**
    * The current {@link Playlist} or null.
    */
   private static Playlist currentPlaylist;

   /**
    * Sets the {@link #currentPlaylist} to a specified playlist.
    *
    * @param currentPlaylist The playlist.
    */
   static void setCurrentPlaylist( final Playlist currentPlaylist )
   {
      // Static, so it outlives any single service instance; it is written on the worker thread and
      // read from other callers without synchronisation.
      Audio369701_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Retrieves the {@link #currentPlaylist}.
    *
    * @return The playlist.
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   //-----
   // Service methods using the main application thread.

   /**
    * Constructor.
    */
   public Audio369701_PlaylistManager()
   {
      super( "Audio369701_PlaylistManager" );
   }

   /**
    * Called when service is started.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before any intent is handled, since every broadcast path dereferences it.
      localBroadcastManager = LocalBroadcastManager.getInstance( this );
   }

   /**
    * Called prior to service destruction.
    */
   @Override
   public void onDestroy()
   {
      /*
       * Unless saving, cancel any current task.
       */
      if ( status != SAVING && playlistLoader != null &&
           ( playlistLoader.isRunning() || playlistLoader.isSaving() ) )
      {
         // A save in progress is left to finish so the file is not left partly written; loads are
         // cancelled by setting the state directly.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( playlistExpander != null && ( playlistExpander.isRunning() ||
                                         playlistExpander.isPending() ) )
      {
         // The expander is cancelled regardless of status, unlike the loader above.
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Called when service is started using {@link android.content.Context#startService(Intent)}.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         if ( ACTION_CANCEL.equals( action ) )
         {
            // This runs on the main thread, ahead of the queue, so a cancel reaches a load that
            // onHandleIntent is already running; the flag stays set for the rest of this
            // instance's life and makes later loads report as cancelled.
            cancelled = true;
            /*
             * Stop any running load.
             */
            if ( playlistLoader != null )
            {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( playlistExpander != null )
            {
               playlistExpander.cancel();
            }
            /*
             * Stop this service.
             */
            stopSelf();
         }
      }

      // The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
      // does nothing.
      return super.onStartCommand( intent, flags, startId );
   }

   //-----
   // IntentService method using an IntentService thread.

   @Override
   protected void onHandleIntent( final Intent intent )
   {
      if ( intent != null )
      {
         final String action = intent.getAction();
         /*
          *
          * ACTION_LOAD
          *
          */
         if ( ACTION_LOAD.equals( action ) )
         {
            setStatus( LOADING );
            final String fileName = intent.getStringExtra( EXTRA_FILENAME );
            // Defaults to one day.
            final long maxAgeMilliSecs =
                              intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
            // A missing or empty name fails at once with ERROR_LOADING and no load is attempted.
            if ( fileName == null || "".equals( fileName ) )
            {
               setStatus( ERROR_LOADING );
               broadcastError( fileName, null );
               return;
            }
            final Playlist playlist = loadPlaylist( fileName, maxAgeMilliSecs );
            /*
            * We have finished loading.
            */
            if ( cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                 playlistExpander != null && playlistExpander.isCancelled() )
            {
               setStatus( CANCELLED_LOADING );
               broadcastError( fileName, null );
            }
            else if ( playlist == null )
            {
               // A null result without cancellation means stale, not found or an I/O error; the
               // reason travels in EXTRA_STATUS as set by loadPlaylist.
               final Intent notLoaded = new Intent();
               notLoaded.setAction( ACTION_PLAYLIST_NOT_LOADED );
               notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
               notLoaded.putExtra( EXTRA_STATUS, status.name() );
               notLoaded.putExtra( EXTRA_FILENAME, fileName );
               localBroadcastManager.sendBroadcast( notLoaded );
            }
            /*
             * Broadcast the loaded playlist.
             */
            else
            {
               final Intent loaded = new Intent();
               loaded.setAction( ACTION_PLAYLIST_LOADED );
               loaded.addCategory( Intent.CATEGORY_DEFAULT );
               // The playlist is published before the broadcast so receivers reading
               // getCurrentPlaylist see the new one.
               currentPlaylist = playlist;
               loaded.putExtra( EXTRA_FILENAME, fileName );
               loaded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
               localBroadcastManager.sendBroadcast( loaded );
            }
         }
         /*
         *
         * ACTION_EXPAND
         *
         */
         else if ( ACTION_EXPAND.equals( action ) )
         {
            setStatus( EXPANDING );
            /*
             * Expand the current playlist instead of loading one from a file.
             */
            final Playlist playlist = currentPlaylist;
            if ( playlist == null )
            {
               setStatus( ERROR_EXPANDING );
               broadcastError( null, null );
               return;
            }
            final String playlistId = playlist.id;
            // Zero is the default when an extra is missing; it is passed straight to
            // getStringArray.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int tracktypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            final String fileName = intent.getStringExtra( EXTRA_FILENAME );

            // A null filename still passes this check; savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals( fileName ) &&
                                               intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                                                                       false );
            final Playlist originalPlaylist = playlist;
            final Playlist expandedPlaylist;
            /*
             * Break on cancel.
             */
            if ( cancelled )
            {
               setStatus( CANCELLED_EXPANDING );
               broadcastError( null, originalPlaylist.id );
               return;
            }
            else
            {
               // The null test is redundant here because the null case returned above.
               expandedPlaylist =
                                               playlist == null ? null : expandPlaylist( playlist,
                                                                                         filesResId,
                                                                                         titlesResId,
                                                                                         descriptionsResId,
                                                                                         tracktypesResId );
            }
            /*
             * Break on cancel.
             */
            if ( playlistExpander != null && playlistExpander.isCancelled() )
            {
               setStatus( CANCELLED_EXPANDING );
               broadcastError( null, playlistId );
            }
            else if ( expandedPlaylist == null )
            {
               setStatus( ERROR_EXPANDING );
               broadcastError( null, playlistId );
            }
            /*
             * Else it worked.
             */
            else
            {
               setStatus( EXPANDED );
               // Notified with the original playlist, before currentPlaylist is replaced.
               AudioService.onPlaylistExpanded( originalPlaylist );
               final Intent expanded = new Intent();
               expanded.setAction( ACTION_PLAYLIST_EXPANDED );
               expanded.addCategory( Intent.CATEGORY_DEFAULT );
               currentPlaylist = expandedPlaylist;
               expanded.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
               localBroadcastManager.sendBroadcast( expanded );
               // Saving happens after the EXPANDED broadcast, so receivers may see EXPANDED and
               // then SAVED or ERROR separately.
               if ( saveAfterExpanding )
               {
                  savePlaylist( expandedPlaylist, fileName );
               }
            }
         }
         /*
         *
         * ACTION_SAVE
         *
         */
         else if ( ACTION_SAVE.equals( action ) )
         {
            setStatus( SAVING );
            final String fileName = intent.getStringExtra( EXTRA_FILENAME );
            savePlaylist( currentPlaylist, fileName );
         }
         /*
         * ACTION_CANCEL
         */
         else if ( ACTION_CANCEL.equals( action ) )
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Load a Playlist synchronously from a specified filename.
    *
    * @param fileName        The filename.
    * @param maxAgeMillisecs The maximum age of the playlist, or zero or less for any age.
    *
    * @return The loaded playlist or null if cancelled or it is staler than maxAgeMillisecs or an error occurred.
    */
   private Playlist loadPlaylist( final String fileName, final long maxAgeMillisecs )
   {
      // Each load replaces the shared loader, so cancel from onStartCommand always targets the
      // latest one.
      playlistLoader = new Playlist.PlaylistLoader();
      if ( playlistLoader != null )
      {
         try
         {
            // Time is taken before the load, so a slow load does not add to the measured age.
            final long timeNowMillisecs = System.currentTimeMillis();
            /*
             * Do the load.
             */
            playlistLoader.load( this, fileName );
            /*
             * We have finished loading.
             * Return the loaded playlist if not cancelled and it is fresh.
             */
            if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
            {
               final long playlistAge = timeNowMillisecs - playlistLoader.timestamp;
               // Zero or negative max age accepts any age; a negative playlist age, meaning
               // timestamp is in the future, counts as stale. Example: max 86400000 and age
               // 90000000 gives STALE.
               if ( maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs )
               {
                  final Playlist playlist = playlistLoader.toPlaylist( this );
                  setStatus( FRESH );
                  AudioService.onPlaylistLoaded( playlist );
                  return playlist;
               }
               else
               {
                  setStatus( STALE );
                  return null;
               }
            }
            else if ( playlistLoader.hasFailed() )
            {
               setStatus( ERROR_LOADING );
            }
         }
         catch ( final FileNotFoundException fileNotFound )
         {
            setStatus( NOT_FOUND );
         }
         catch ( final IOException e )
         {
            e.printStackTrace();
            setStatus( ERROR_LOADING );
         }
      }

      // Error or old playlist.
      return null;
   }

   /**
    * Expand a Playlist with the tracks from the given string array resources.
    *
    * @return The expanded playlist, or null if there are no resources.
    */
   private Playlist expandPlaylist( final Playlist originalPlaylist, final int resId, final int titlesResId,
                                    final int descriptionsResId, final int tracktypesResId )
   {
      final Resources resources = getResources();
      Playlist playlist = null;
      if ( resources != null )
      {
         // The new expander keeps the original id and source, so the expanded playlist reports the
         // same id.
         playlistExpander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.folder );
         if ( playlistExpander != null )
         {
            // Each call throws Resources.NotFoundException if the id is zero or not a string
            // array; nothing here catches it.
            final String[] files = resources.getStringArray( resId );
            final String[] titles = resources.getStringArray( titlesResId );
            final String[] descriptions = resources.getStringArray( descriptionsResId );
            final String[] tracktypes = resources.getStringArray( tracktypesResId );
            /*
             * Add the expanded tracks.
             */
            playlistExpander.folder = originalPlaylist.folder;
            playlistExpander.cacheKey = originalPlaylist.cacheKey;
            playlistExpander.fileName = originalPlaylist.fileName;
            playlistExpander.name = originalPlaylist.name;
            playlist = playlistExpander.addTracks( files, titles, descriptions, tracktypes ).build();
         }
      }

      return playlist;
   }

   /**
    * Save a Playlist to a filename.
    * <p/>
    * Broadcast {@linkplain #ACTION_PLAYLIST_SAVED} or {@linkplain #ACTION_ERROR}.
    *
    * @param playlist The playlist.
    * @param fileName The filename.
    */
   private void savePlaylist( final Playlist playlist, final String fileName )
   {
      if ( playlist == null || fileName == null || "".equals( fileName ) )
      {
         setStatus( ERROR_SAVING );
         broadcastError( fileName, null );
         return;
      }
      setStatus( SAVING );

      // The loader field is replaced by one wrapping this playlist, which discards any loader from
      // an earlier load.
      playlistLoader = new Playlist.PlaylistLoader( playlist );
      if ( playlistLoader == null )
      {
         return;
      }
      try
      {
         /*
          * Do the save.
          */
         playlistLoader.save( this, fileName );
         // SAVED is set only when save returns without throwing.
         setStatus( SAVED );
         final Intent intent = new Intent();
         intent.setAction( ACTION_PLAYLIST_SAVED );
         intent.addCategory( Intent.CATEGORY_DEFAULT );
         intent.putExtra( EXTRA_FILENAME, fileName );
         localBroadcastManager.sendBroadcast( intent );
      }
      catch ( IOException e )
      {
         e.printStackTrace();
         setStatus( ERROR_SAVING );
         broadcastError( fileName, null );
      }
   }

   /**
    * Set the playlist {@link #status} and store it in the shared preferences.
    *
    * @param status The status.
    */
   private void setStatus( final PlaylistStatus status )
   {
      this.status = status;
      final SharedPreferences preferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if ( preferences != null )
      {
         final SharedPreferences.Editor preferencesEditor = preferences.edit();
         if ( preferencesEditor != null )
         {
            preferencesEditor.putString( PREF_PLAYLIST_MANAGER_STATUS, status.name() );
            // commit writes synchronously so another process or thread calling getStatus right
            // after sees the new value; it runs on the worker thread.
            preferencesEditor.commit();
         }
      }
   }

   /**
    * Retrieve the playlist status stored in the shared preferences.
    *
    * @param preferencesContext Specifies service context.
    *
    * @return the {@link PlaylistStatus}.
    */
   static PlaylistStatus getStatus( final ContextWrapper preferencesContext )
   {
      PlaylistStatus status;
      final SharedPreferences preferences =
                              preferencesContext.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
      if ( preferences != null && preferences.contains( PREF_PLAYLIST_MANAGER_STATUS ) )
      {
         // valueOf throws IllegalArgumentException if the stored name no longer matches a
         // PlaylistStatus constant.
         status = PlaylistStatus.valueOf( preferences.getString( PREF_PLAYLIST_MANAGER_STATUS,
                                                                 UNKNOWN.name() ) );
      }
      else
      {
         status = UNKNOWN;
      }
      return status;
   }

   /**
    * Analyse if we are expanding.
    *
    * @param preferencesContext Specifies service context.
    *
    * @return true if expanding.
    */
   static boolean isExpanding( final ContextWrapper preferencesContext )
   {
      return getStatus( preferencesContext ) == EXPANDING;
   }

   /**
    * Analyse if we are loading or expanding.
    *
    * @param preferencesContext Specifies service context.
    *
    * @return true if loading or expanding.
    */
   static boolean isLoadingOrExpanding( final ContextWrapper preferencesContext )
   {
      final PlaylistStatus status = getStatus( preferencesContext );
      return status == LOADING || status == EXPANDING;
   }

   /**
    * Analyse if we are saving or expanding.
    *
    * @param preferencesContext Specifies service context.
    *
    * @return true if saving or expanding.
    */
   static boolean isSavingOrExpanding( final ContextWrapper preferencesContext )
   {
      final PlaylistStatus status = getStatus( preferencesContext );
      return status == SAVING || status == EXPANDING;
   }

   /**
    * Create an intent for {@link #ACTION_LOAD}.
    *
    * @param context    The context.
    * @param renderFile The play state filename.
    *
    * @return The intent.
    */
   static Intent createLoadIntent( final Context context, final String renderFile )
   {
      final Intent loadPlaylistIntent = new Intent( ACTION_LOAD, null, context, Audio369701_PlaylistManager.class );
      loadPlaylistIntent.putExtra( EXTRA_FILENAME, renderFile );
      // A max age of zero disables the staleness check, so intents built here load playlists of
      // any age.
      loadPlaylistIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return loadPlaylistIntent;
   }

   /**
    * Broadcast an error message.
    *
    * @param fileName   The filename or null.
    * @param playlistId The playlist id or null.
    */
   private void broadcastError( String fileName, String playlistId )
   {
      final Intent error = new Intent();
      error.setAction( ACTION_ERROR );
      error.addCategory( Intent.CATEGORY_DEFAULT );
      // Carries whatever status was set last, so callers must call setStatus before this.
      error.putExtra( EXTRA_STATUS, status.name() );
      if ( fileName != null )
      {
         error.putExtra( EXTRA_FILENAME, fileName );
      }
      if ( playlistId != null )
      {
         error.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }
      localBroadcastManager.sendBroadcast( error );
   }

   /**
    * Retrieve the prefix of the intent action constants.
    *
    * @return the action prefix string for intent action constants.
    */
   public static String getActionPrefix()
   {
      return "com.jalnerex.LaguCintaBikinBaper.Audio369701.PlaylistManager.";
   }

}
