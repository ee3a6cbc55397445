/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is stored in a field and also
 * in a SharedPreferences file, so that the static helpers can read it from other components. The
 * static current playlist links the actions: a successful LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it out, so EXPAND and SAVE have nothing to work on until a playlist is
 * loaded or set. CANCEL is handled in onStartCommand on the main thread, where it sets flags that
 * the worker thread checks after its long steps.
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

public class Audio369696_PlaylistManager
  extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Once set, it stays true for the life of this service instance, so every later LOAD or EXPAND
   * still waiting in the queue also ends as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * Kept in a field so that the main-thread cancel paths can reach the loader or expander the
   * worker is using right now.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Static, so it outlives a single service instance and lets other classes in the process read it
   * through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster = null;

  public Audio369696_PlaylistManager() { super("Audio369696_PlaylistManager"); }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is in progress the loader is left alone, and only an active load is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if ((this.loader.isRunning()) || (this.loader.isSaving()))
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null) {
      if ((this.expander.isRunning()) || (this.expander.isPending()))
        this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is caught before queueing because onHandleIntent processes intents in order, so it
    // would only see a cancel after the work it is meant to stop.
    if ((intent != null) && ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // After stopSelf the service is destroyed once the intents already queued have been handled.
      stopSelf();
    }
    // Every intent, CANCEL included, still goes to the IntentService queue, and onHandleIntent
    // does nothing with a CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the age limit defaults to 86400000 ms, which is 24 hours;
        // createLoadIntent passes 0 instead, which turns the age check off.
        long max_age = intent.getLongExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist localPlaylist = loadPlaylist(filename, max_age);
          // Cancellation is checked after the load returns, so a cancelled load never replaces
          // currentPlaylist even if it produced a playlist.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
            if (localPlaylist != null) {
              if (localPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist;
                broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              // The playlist is null without a cancel, so the STATUS extra carries whatever
              // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A missing or empty filename fails at once, and no loader is created.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is copied into a local once, so a concurrent setCurrentPlaylist cannot change
        // the playlist partway through the expansion.
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null) {
          String playlist_id = localPlaylist.id;
          boolean save_after_expanding = false;
          // Callers must supply all four ids; an absent extra leaves 0, for which getStringArray
          // throws Resources.NotFoundException.
          int files_res_id = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_res_id = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions_res_id = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int track_types_res_id = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            save_after_expanding = true;
          Playlist playlist;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            return;
          } else if (localPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new expander takes the id and folder, and the lines below copy the remaining
              // metadata from the loaded playlist before the tracks are added.
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.folder);
              if (this.expander != null) {
                String[] files = resources.getStringArray(files_res_id);
                String[] titles = resources.getStringArray(titles_res_id);
                String[] descriptions = resources.getStringArray(descriptions_res_id);
                String[] audio_desc = resources.getStringArray(track_types_res_id);
                this.expander.description = localPlaylist.description;
                this.expander.artwork = localPlaylist.artwork;
                this.expander.folder = localPlaylist.folder;
                this.expander.format = localPlaylist.format;
                playlist = this.expander.addTracks(files, titles, descriptions, audio_desc).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }

          // A CANCEL that arrives while build is running marks the expander, and this check
          // discards the built result.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND works on
              // the expanded version.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so listeners receive PLAYLIST_EXPANDED
            // before PLAYLIST_SAVED or the error.
            if (save_after_expanding)
              savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME"));
      } else {
        "com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  /**
   * Returns the playlist only when the load completed, was not cancelled and passed the age check;
   * in every other case it returns null and leaves a status that explains why.
   */
  private Playlist loadPlaylist(String filename, long max_age) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The time is read before load, so the time spent loading does not count toward the age.
        // For example, with max_age 86400000 and a timestamp 100000000 ms before now, the age
        // exceeds the limit and the result is STALE with null.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          long age = now - this.loader.timestamp;
          // A positive max_age rejects copies that are too old or dated in the future
          if ((max_age > 0L) && ((age < 0L) || (age > max_age)))
            setStatus(PlaylistStatus.STALE);
          else {
            playlist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!this.loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * On success it broadcasts PLAYLIST_SAVED and returns early; invalid arguments or an IOException
   * fall through to the shared error broadcast at the end.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader replaces this.loader, so onDestroy sees it and, because the status is
      // SAVING, leaves it running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached for a null playlist, a null or empty filename, or a failed save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a getStatus call from another component sees the new value as
   * soon as this returns; mode 0 is MODE_PRIVATE.
   */
  private void setStatus(PlaylistStatus new_status) {
    this.status = new_status;
    SharedPreferences preferences = getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager", 0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", new_status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a string that is not an
   * enum name, but only setStatus writes this key, and it writes names.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager", 0);
    if ((preferences != null) &&
      (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 makes loadPlaylist skip the staleness check, so a copy of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.action.LOAD", null, context, Audio369696_PlaylistManager.class);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Sends the status current at the time of the call, and adds the filename and playlist id only
   * when they are not null.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", filename);
    if (playlist_id != null)
      broadcastIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    this.broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * The prefix matches the start of the action and broadcast names, but not the extra keys, which
   * lack the Audio369696 segment.
   */
  public static String getActionPrefix() { return "com.jalnerex.LaguCintaBikinBaper.Audio369696.PlaylistManager."; }
}
