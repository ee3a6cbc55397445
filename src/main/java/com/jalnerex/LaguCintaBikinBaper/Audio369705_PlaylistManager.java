/*
 * Runs playlist jobs on a background worker: loading a saved playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it. Callers start the service with
 * an ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intent, and each job reports back
 * through local broadcasts carrying the filename, playlist id or status as extras. The static
 * current playlist links the jobs: load sets it, expand reads and replaces it, save writes it out.
 * Every status change is also stored in shared preferences, so other components can poll it
 * through getStatus and the is... helpers.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued intent to onHandleIntent one at a time on a single worker
 * thread, so loads, expands and saves never overlap; onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio369705_PlaylistManager extends IntentService {
  /**
   * Last status set by setStatus; volatile because the worker thread writes it and the main thread
   * reads it in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a cancel request and never cleared, so every later load or expand handled by this
   * service instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Expander of the current expand job, kept so the main thread can cancel it; each expand
   * replaces it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives the service instance between jobs; save and expand work on whatever the
   * last load or expand left here, and it is null until something sets it.
   */
  private static Playlist currentPlaylist;
  /**
   * Loader of the current load or save, kept so a cancel request or onDestroy can reach it; each
   * load and save replaces it.
   */
  private volatile Playlist.PlaylistLoader loader;

  public Audio369705_PlaylistManager() {
    super("Audio369705_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Get the local broadcast manager
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any task that is still running. A running loader is
    // left alone while saving.
    if (status != PlaylistStatus.SAVING) {
      // Skipped while status is SAVING, so a save still writing its file is not cancelled when the
      // service is destroyed.
      if (loader != null && (loader.isRunning() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches the running job at
    // once instead of waiting behind it.
    if (intent != null && Audio369705_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
      // We don't want anything more to be going on here.
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      // The cancel intent is still passed to super below and queued, but onHandleIntent does
      // nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio369705_PlaylistManager.ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        // The playlist file to load.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The maximum age of the playlist (in msec's), one day if not passed.
        // A value of zero or less skips the age check.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A null or empty filename fails at once with ERROR_LOADING and an error broadcast.
        if (filename != null && ! "".equals(filename)) {
          // After loading, a result is reported only if neither the cancel flag nor the loader or
          // expander reports cancellation; otherwise CANCELLED_LOADING goes out as an error
          // broadcast.
          Playlist pl = loadPlaylist(filename, maxAge);

          // Only report a result if nothing was cancelled meanwhile.
          if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
            // If an exception occurred, pl will be null.
            if (pl != null) {
              if (pl != null) {
                final Intent responseIntent = new Intent();
                responseIntent.setAction(Audio369705_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Save it for now.
                Audio369705_PlaylistManager.setCurrentPlaylist(pl);

                responseIntent.putExtra(EXTRA_FILENAME, filename);
                // Receivers get only the id and read the playlist through getCurrentPlaylist, so
                // it must be stored before sendBroadcast.
                responseIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(responseIntent);
              }
            }
            // Not loaded; the status tells why.
            else {
              final Intent responseIntent = new Intent();
              responseIntent.setAction(Audio369705_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              responseIntent.putExtra(EXTRA_STATUS, status.name());
              responseIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(responseIntent);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (Audio369705_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding builds on the playlist left by the last load or expand; without one it fails
        // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
        final Playlist startingPl = getCurrentPlaylist();
        if (startingPl != null) {
          String startingPlId = startingPl.id;
          Playlist newPl = null;

          // Each id defaults to 0 when its extra is missing; all four must name string-array
          // resources for getStringArray below to succeed.
          int filesResId = intent.getIntExtra(
              EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(
              Audio369705_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

          // The playlist file to save to after expanding.
          final String filename = intent.getStringExtra(EXTRA_FILENAME);

          // If saveAfterExpanding == true then we save automatically after expanding.
          final boolean saveAfterExpanding = 
              ! "".equals(filename) && 
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Checked before any work, so a cancel that arrived earlier stops the expand without
          // reading resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, startingPl.id);          
            return;
          }
          else if (startingPl != null) {
            Resources r = getResources();
            if (r != null) {
              expander = new Playlist.PlaylistExpander(startingPl.id, startingPl.folder);
              if (expander != null) {

                // Get all arrays.

                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descs = r.getStringArray(descsResId);
                String[] trackTypes = r.getStringArray(trackTypesResId);

                // Now pass all properties as well.
                expander.author = startingPl.author;
                expander.category = startingPl.category;
                expander.copyright = startingPl.copyright;
                expander.language = startingPl.language;

                newPl = expander.addTracks(files, titles, descs, trackTypes).build();
              }
            }
          }

          // Cancellation is checked first, so a cancelled expand reports CANCELLED_EXPANDING even
          // if build() returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, startingPlId);
          }
          else if (newPl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the starting playlist, before currentPlaylist is replaced
            // with newPl below.
            AudioService.onPlaylistExpanded(startingPl);

            if (newPl != null) {
              final Intent responseIntent = new Intent();
              responseIntent.setAction(Audio369705_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Replacing the shared playlist before broadcasting lets receivers read the new one
              // by the id sent.
              Audio369705_PlaylistManager.currentPlaylist = newPl;
              responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
              broadcastManager.sendBroadcast(responseIntent);          
            }

            // saveAfterExpanding needs the flag extra and a filename that is not empty; a missing
            // filename still passes that test, and savePlaylist then reports ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPl, filename);
            }
          }
          // We didn't expand the playlist, because something went wrong. 
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, startingPlId);                        
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (Audio369705_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever currentPlaylist holds; if it or filename is null, or filename is empty,
        // savePlaylist broadcasts ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (Audio369705_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Nothing to do here; onStartCommand() already handled the cancel.
      }
    }
  }

  /**
   * Returns the playlist only when loading neither failed nor was cancelled and the age check
   * passes; every other path returns null with status STALE, ERROR_LOADING or NOT_FOUND, or left
   * at LOADING when cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist pl = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long start = System.currentTimeMillis();

        loader.load(this, filename);

        // Nothing to return if loading was cancelled or failed.
        if (! loader.isCancelled() && ! loader.hasFailed()) {
          // Age runs from the loader's timestamp to the moment loading started. With the default
          // maxAge of 86400000 ms, a timestamp 90000000 ms before start gives age 90000000, which
          // is STALE; a timestamp after start gives a negative age, also STALE.
          final long age = start - loader.timestamp;

          if ((maxAge > 0) && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            pl = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is notified only for playlists that passed the age check.
            AudioService.onPlaylistLoaded(pl);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      catch (FileNotFoundException plne) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }

      catch (IOException ioe) {
        ioe.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return pl;
  }

  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && filename != null && ! "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the loader field so a cancel request can reach the save.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null)
        return;

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Now send out an intent with the saved filename.
        final Intent responseIntent = new Intent();
        responseIntent.setAction(Audio369705_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIntent);

        // Returning here keeps the success path away from the error status and broadcast below.
        return;
      }

      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    // Reached when the arguments are invalid or save throws.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes the preferences synchronously, so getStatus in another component sees the new
   * value once this returns; broadcastError reads the status field, so callers set the status
   * before broadcasting.
   */
  private void setStatus(PlaylistStatus newStatus) {
    // For local usage
    status = newStatus;

    SharedPreferences.Editor editor;

    // Also stored in the preferences, so it can be read with getStatus().
    SharedPreferences prefs = this.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return ret;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Sends BROADCAST_ERROR with the current status, adding filename and playlist id only when
   * non-null, so receivers must handle either extra being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent result = new Intent();
    result.setAction(BROADCAST_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT); 
    result.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      result.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(result);
  }

  static Intent createLoadIntent(Context c, String filename) {
    // Builds an explicit ACTION_LOAD intent for this service; passing it to startService queues
    // the load.
    final Intent intent = new Intent(Audio369705_PlaylistManager.ACTION_LOAD, null, c, Audio369705_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero disables the age check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  // Prefix of the actions and broadcasts of this service.
  public static String getActionPrefix() {
    return "com.jalnerex.LaguCintaBikinBaper.Audio369705.PlaylistManager.";
  }

  // This key should be sent by whatever activity or other class wants to load.
  public static final String EXTRA_FILENAME = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The extra keys use their own prefix, independent of getActionPrefix, so changing that prefix
   * does not rename them.
   */
  public static final String EXTRA_FILES_RES_ID = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_PLAYLIST_ID = 
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";

  // Response status goes back with the broadcasts.
  public static final String EXTRA_STATUS =
      "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";

  /**
   * getActionPrefix is a static method, so these constants can call it during class
   * initialization; ACTION_LOAD, for example, is that prefix followed by action.LOAD.
   */
  public static final String ACTION_PREFIX = 
      getActionPrefix() + "action.";

  public static final String BROADCAST_PREFIX = 
      getActionPrefix() + "broadcast.";

  public static final String ACTION_LOAD = 
      ACTION_PREFIX + "LOAD";
  public static final String ACTION_EXPAND = 
      ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE = 
      ACTION_PREFIX + "SAVE";
  public static final String ACTION_CANCEL = 
      ACTION_PREFIX + "CANCEL";

  /**
   * A load ends with LOADED, NOT_LOADED or ERROR; an expand with EXPANDED or ERROR, followed by
   * SAVED or ERROR when it also saves; a save with SAVED or ERROR.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = 
      BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = 
      BROADCAST_PREFIX + "ERROR";
}
