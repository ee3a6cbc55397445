/*
 * Runs playlist work (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on an IntentService worker thread, and reports each result through local broadcasts. A
 * loaded or expanded playlist is kept in a static field that other code reads and writes through
 * the package-level accessors. Each status change is mirrored into SharedPreferences, so other
 * components can ask what the service is doing through the static status helpers without binding
 * to it. CANCEL is handled in onStartCommand on the main thread. It flags the loader and expander
 * that the worker thread is using, and the worker checks those flags after each step.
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

public class Audio369727_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and by callers through the accessors below. It is replaced only after
   * a successful load or expand, and before the matching broadcast is sent.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread. setStatus keeps the persisted copy in step with it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and each save, so it refers to whichever operation ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true. Once set, any LOAD or EXPAND handled later by this instance ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio369727_PlaylistManager() {
    super( "Audio369727_PlaylistManager" );
  }




  static void setCurrentPlaylist( Playlist playlist ) {
    Audio369727_PlaylistManager.currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return Audio369727_PlaylistManager.currentPlaylist;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every result and error is sent through it.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }


  @Override
  public void onDestroy() {
    // A loader that is being used for a save is left alone, so destruction only marks a pending or
    // running load as cancelled.
    if( status != PlaylistStatus.SAVING &&
        loader != null &&
        ( loader.isPending() || loader.isRunning() ) ) {

      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {

      expander.cancel();
    }

    super.onDestroy();
  }


  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    // CANCEL is caught here because onHandleIntent only sees an intent after the ones queued ahead
    // of it finish. This method runs right away and can flag the operation that is in progress.
    if( intent != null ) {
      String action = intent.getAction();
      
      if( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.CANCEL".equals( action ) ) {
        cancelled = true;

        if( loader != null )
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if( expander != null )
          expander.cancel();

        this.stopSelf();
      }
    }

    // The super call also queues the intent, including CANCEL, for onHandleIntent, where CANCEL
    // reaches an empty branch.
    return( super.onStartCommand( intent, flags, startId ) );
  }


  @Override
  protected void onHandleIntent( Intent intent ) {
    if( intent != null ) {
      String action = intent.getAction();
      
      if( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.LOAD".equals( action ) ) {
        setStatus( PlaylistStatus.LOADING );

        final String fileName = intent.getStringExtra(
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME" );
        // defaults to one day
        final long maxPlaylistAgeMS = intent.getLongExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            86400000L );

        // Fails before any loader is created, and the error broadcast carries the ERROR_LOADING
        // status.
        if( fileName == null || "".equals( fileName ) ) {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( fileName, null );
          return;
        }

        Playlist playlist = loadPlaylist( fileName, maxPlaylistAgeMS );

        // The load runs synchronously, so cancellation can only be seen after it returns. Any of
        // three sources counts, including an expander left over from an earlier EXPAND in this
        // instance.
        if( cancelled || ( loader != null && loader.isCancelled() ) || 
            ( expander != null && expander.isCancelled() ) ) {

          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( fileName, null );
          return;
        }

        // A cancelled load is caught above, so the status sent here is NOT_FOUND, STALE or
        // ERROR_LOADING, as set in loadPlaylist.
        if( playlist == null ) {
          Intent i = new Intent();
          i.setAction( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
          i.addCategory( Intent.CATEGORY_DEFAULT );
          i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", status.name() );
          i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", fileName );
          broadcaster.sendBroadcast( i );

        } else {
          if( playlist != null ) {
            Intent i = new Intent();
            i.setAction( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            i.addCategory( Intent.CATEGORY_DEFAULT );
            // Stored before sending, so receivers that call getCurrentPlaylist get the new
            // playlist.
            this.setCurrentPlaylist( playlist );
            i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", fileName );
            i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", 
                playlist.id );
            broadcaster.sendBroadcast( i );
          }
        }

      } else if( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.EXPAND".equals( action ) ) {
        setStatus( PlaylistStatus.EXPANDING );

        // Expands whatever was last stored, which needs an earlier successful LOAD or a call to
        // setCurrentPlaylist.
        final Playlist playlistToExpand = this.getCurrentPlaylist();
        String playlistId = ( playlistToExpand != null ?
            playlistToExpand.id : null );

        Playlist expandedPlaylist = null;

        // The ids default to 0, which is not a valid resource id, so callers must supply all four
        // or getStringArray will throw.
        int filesResId = intent.getIntExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", 0 );
        int titlesResId = intent.getIntExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", 0 );
        int descriptionsResId = intent.getIntExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
        int trackTypesResId = intent.getIntExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
        String fileName = intent.getStringExtra( 
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME" );
        boolean saveExpandedPlaylist = false;
        // A null file name passes this check. The save is then rejected in savePlaylist, which
        // broadcasts ERROR_SAVING.
        if( !"".equals( fileName ) ) {
          saveExpandedPlaylist = intent.getBooleanExtra(
              "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
        }

        if( playlistToExpand == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }

        // A cancel that arrived before this point skips building an expander at all.
        if( cancelled ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistToExpand.id );
          return;

        } else {
          Resources resources = this.getResources();
          if( resources != null ) {
            expander = new Playlist.PlaylistExpander( playlistToExpand.id, 
                playlistToExpand.folder );
            if( expander != null ) {
              String[] files = resources.getStringArray( filesResId );
              String[] titles = resources.getStringArray( titlesResId );
              String[] descriptions = resources.getStringArray(
                  descriptionsResId );
              String[] trackTypes = resources.getStringArray(
                  trackTypesResId );

              // Copies the source playlist's metadata so the expanded playlist keeps its author,
              // version, description and artwork.
              expander.author = playlistToExpand.author;
              expander.version = playlistToExpand.version;
              expander.description = playlistToExpand.description;
              expander.artwork = playlistToExpand.artwork;

              expandedPlaylist = expander.addTracks( files, titles, descriptions,
                  trackTypes ).build();
            }
          }
        }

        // Checked before publishing, so a build that was cancelled during addTracks or build never
        // replaces the current playlist.
        if( expander != null && expander.isCancelled() ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
          return;

        } else if( expandedPlaylist != null ) {
          setStatus( PlaylistStatus.EXPANDED );

          // AudioService is passed the playlist from before expansion, not the expanded one.
          AudioService.onPlaylistExpanded( playlistToExpand );

          if( expandedPlaylist != null ) {
            Intent i = new Intent();
            i.setAction( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            i.addCategory( Intent.CATEGORY_DEFAULT );
            this.setCurrentPlaylist( expandedPlaylist );
            i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", 
                expandedPlaylist.id );
            broadcaster.sendBroadcast( i );
          }

          // The status then moves on from EXPANDED to SAVING, and ends at SAVED or ERROR_SAVING.
          if( saveExpandedPlaylist ) {
            savePlaylist( expandedPlaylist, fileName );
          }

        } else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }

      } else if( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.SAVE".equals( action ) ) {
        setStatus( PlaylistStatus.SAVING );

        final Playlist playlistToSave = this.getCurrentPlaylist();

        final String fileName = intent.getStringExtra(
            "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME" );

        // A null current playlist or a missing file name ends in ERROR_SAVING inside savePlaylist.
        savePlaylist( playlistToSave, fileName );

      } else if( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.CANCEL".equals( action ) ) {
        // Handled in onStartCommand()
      }
    }
  }

  /**
   * Returns null when the load is cancelled, fails, finds the file too old, or cannot find or read
   * the file. Each case sets its own status except cancellation, which leaves LOADING in place for
   * the caller's cancel check.
   */
  private Playlist loadPlaylist( String fileName, long maxPlaylistAgeMS ) {
    Playlist loadedPlaylist = null;

    loader = new Playlist.PlaylistLoader();
    try {
      if( loader != null ) {
        // Captured before the load, so the age is measured against the moment loading began.
        long timeNowMS = System.currentTimeMillis();

        loader.load( this, fileName );

        if( loader.isCancelled() || loader.hasFailed() ) {
          // playlist was not loaded
          if( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
          return( null );
        }
        // With the default limit of 86400000 ms and a timestamp 90000000 ms before now, the age is
        // 90000000, which exceeds the limit and gives STALE. A timestamp in the future gives a
        // negative age, which is also treated as stale.
        long ageMS = timeNowMS - loader.timestamp;
        if( maxPlaylistAgeMS > 0 && ( ageMS < 0 || 
            ageMS > maxPlaylistAgeMS ) ) {

          // playlist is too old
          setStatus( PlaylistStatus.STALE );
          return( null );
        }

        loadedPlaylist = loader.toPlaylist( this );
        setStatus( PlaylistStatus.FRESH );

        // AudioService hears about the load before the caller broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded( loadedPlaylist );
      }

    } catch( FileNotFoundException fnf ) {
      setStatus( PlaylistStatus.NOT_FOUND );
      return( null );

    } catch( IOException e ) {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
      return( null );
    }

    return( loadedPlaylist );
  }

  private void savePlaylist( Playlist playlist, String fileName ) {
    if( playlist != null && fileName != null && !"".equals( fileName ) ) {
      setStatus( PlaylistStatus.SAVING );

      // While the status is SAVING, onDestroy does not mark this loader cancelled.
      loader = new Playlist.PlaylistLoader( playlist );
      if( loader == null ) {
        return;
      }

      try {
        loader.save( this, fileName );
        setStatus( PlaylistStatus.SAVED );

        Intent i = new Intent();
        i.setAction( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", fileName );
        broadcaster.sendBroadcast( i );

        // Skips the shared error tail below, which is reached only on bad arguments or an
        // IOException.
        return;

      } catch( IOException e ) {
        e.printStackTrace();
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( fileName, null );
  }

  /**
   * commit writes synchronously, so getStatus sees the new value as soon as this returns.
   */
  private void setStatus( PlaylistStatus status ) {
    this.status = status;

    SharedPreferences sp = getSharedPreferences( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager", 
        Context.MODE_PRIVATE );
    if( sp != null ) {
      SharedPreferences.Editor spe = sp.edit();

      if( spe != null ) {
        spe.putString( "STATUS", status.name() );
        spe.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been written. valueOf throws if the stored name
   * matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = contextWrapper.getSharedPreferences( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager", 
        Context.MODE_PRIVATE );
    if( sp != null ) {
      if( sp.contains( "STATUS" ) ) {
        String strStatus = sp.getString( "STATUS", 
            PlaylistStatus.UNKNOWN.name() );
        status = PlaylistStatus.valueOf( strStatus );
      }
    }

    return( status );
  }

  static boolean isExpanding( ContextWrapper contextWrapper ) {
    return( getStatus( contextWrapper ) == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
    PlaylistStatus status = getStatus( contextWrapper );
    return( status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
    PlaylistStatus status = getStatus( contextWrapper );
    return( status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING );
  }

  /**
   * A max age of 0 turns off the staleness check, so a playlist file of any age is accepted.
   */
  static Intent createLoadIntent( Context context, String fileName ) {
    Intent intent = new Intent( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.action.LOAD", null, 
        context, Audio369727_PlaylistManager.class );
    intent.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", fileName );
    intent.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

    return( intent );
  }

  /**
   * Reports the status current at the moment of the call. The file name and playlist id are added
   * only when they are not null.
   */
  private void broadcastError( String fileName, String playlistId ) {
    Intent i = new Intent();
    i.setAction( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager.broadcast.ERROR" );
    i.addCategory( Intent.CATEGORY_DEFAULT );
    i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", status.name() );
    if( fileName != null ) {
      i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", fileName );
    }
    if( playlistId != null ) {
      i.putExtra( "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }
    broadcaster.sendBroadcast( i );
  }

  /**
   * Matches the action and broadcast names used here, such as the prefix followed by action.LOAD.
   * The extra keys use a different prefix that lacks the Audio369727 part.
   */
  public static String getActionPrefix() {
    return( "com.jalnerex.LaguCintaBikinBaper.Audio369727.PlaylistManager." );
  }

}
