/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and sends play, pause,
 * stop, skip, seek, shuffle and repeat requests to a bound AudioService as explicit intents. The
 * playlist is built straight from resource arrays, or, when Playlist.isExpandable says so,
 * obtained from Audio369724_PlaylistManager, which is asked to load, expand or save it and answers
 * with local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver copies the
 * service's state, position and now-playing text into the control bar, but only while the service
 * holds a playlist that isSameAs this activity's. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service-driven UI updates happen only between those two
 * calls. Context-menu actions set ringtones through a write-settings then storage permission
 * chain, share track text, control cache downloads and open a track info dialog filled by
 * background metadata tasks.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and serves as both
 * PlaylistAdapter listener interfaces, so row taps arrive in onItemClick and long-press menus in
 * onCreateContextMenu, each with the row's playlist position.
 */
public class Audio369724 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean active = true;
    /**
     * Held statically, so one checker is shared by every instance of this activity, including
     * instances recreated after a configuration change.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays non-null across onStop;
     * most methods still check it for null because actions can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * Turns true in onServiceConnected and false on disconnect or in onStop; with serviceBinding
     * it keeps onStart from calling bindService again while an earlier bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is null while unregistered: onStart creates and registers it only when null,
     * and onStop unregisters it and resets it to null, which keeps registration and unregistration
     * paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver here goes through this local manager, so only
     * broadcasts sent with LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369724_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // Music player controls
    private String statusText;      // the current text in the status bar
    /**
     * Looked up again on every updateControls call and nulled in onStop, so code reading it
     * between onStop and the next updateControls sees null and skips seek bar updates.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop reset it to null, and updateControls
     * treats a null view as a reason to rewrite the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * setPlayButtons keeps exactly one of these two buttons visible, pause only while the service
     * is playing this activity's playlist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // View for Track Info pop-up
    private View trackInfoView;
    /**
     * Set when the info dialog opens, cleared by its OK button or by cancelling, and saved in the
     * instance state so onCreate can choose a max age of 0 for loadPlaylist after recreation.
     */
    boolean showingTrackInfo;       // true if showing track info dialog
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState and reapplied in
     * onPrepareDialog once the view is laid out; loadTrackInfo sets it to 0 for each new dialog.
     */
    int trackInfoScrollY;           // scroll position of track info dialog view
    String trackInfoTitle;          // contents of track info dialog fields
    String trackInfoAlbum;          // to be passed to the dialog
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment the user asks for track info until loadTrackInfo runs or the fetch
     * is cancelled; it is saved as a parcelable so a recreated activity knows a fetch was under
     * way.
     */
    AudioItem pendingItem;          // audio item for which we want info
    /**
     * Cancelled with interruption when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when a result arrives.
     */
    TrackInfoTask pendingTask;      // background task to get info about audio
    /**
     * Declared volatile so a value written on another thread is seen by the UI thread's isNewHtml
     * check.
     */
    volatile String lastHtml;       // kept in the instance state; compared against stream URIs

    /**
     * Decides whether the playlist comes from Audio369724_PlaylistManager; onStop saves and
     * onRestart reloads or re-expands only when it is true, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, onServiceConnected or updateAdapter starts playback
     * at track 0 and then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * onPause sets it false and onRetainCustomNonConfigurationInstance sets it true; during a
     * configuration change the retain call runs after onPause, so it ends true only when the
     * activity is being recreated.
     */
    private boolean paused;

    // Options menu and action
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner request made before the options menu existed; onCreateOptionsMenu
     * calls enableRefresh when it is set, and it is kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so no refresh action is offered
     * for playlists built only from resources.
     */
    private boolean needRefresh;

    // Data for the recycler view
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Filled from AppStyle in onCreate and used to fetch the app name for share text when a track
     * gives no description.
     */
    int sourceId = -1;

    // Styling attributes
    private int toolbarColor = -536870913;
    /**
     * applyColors replaces it with the toolbar theme's inactive color, or with toolbarColor when
     * no toolbar theme attribute resolves; the shuffle and repeat icons use it for their off
     * states.
     */
    private int controlTint = -536870913;
    /**
     * Assigned only by onToolbarSwatchReady when a swatch color other than -1 arrives.
     */
    private int barColor;

    // Playlist settings
    private Playlist playlist;
    private MetadataLoader infoTask;
    /**
     * Refreshed from PodcastPreferences every time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Permission handling
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification sound, 3 alarm sound) and this playlist
     * position carry a context-menu choice across the permission dialogs, the settings screen and
     * the permission callback; -1 in either means nothing is pending.
     */
    private int pendingRequestValue = -1;

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio369724_PlaylistManager; it is registered only between onStart and onStop, so results
     * arriving while stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED follows a loadPlaylist request that found a saved playlist young
            // enough for the given max age.
            if ("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A saved playlist has been loaded.
                //
                // Update the displayed playlist and save the new playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // isPlaying above is computed before playlist is replaced: true when the service
                // has no playlist or holds one that isSameAs the old playlist. The repeat and
                // shuffle modes are read from preferences now so the new playlist inherits the
                // user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field; a null result means
                // there is nothing to apply and the broadcast leaves the screen unchanged.
                Playlist newPlaylist = Audio369724_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hand the new playlist to AudioService, keeping the current track of
                    // the service's playlist if the two playlists are equivalent.
                    Playlist newServicePlaylist = playlist;
                    // Three outcomes for the service: a playlist that isEqualTo the new one is
                    // replaced as is; one that isSameAs it is replaced after carrying over the
                    // current track; any other playlist is left in the service untouched by
                    // setting newServicePlaylist to null.
                    if (audioService != null) {
                        Playlist oldServicePlaylist = audioService.getPlaylist();
                        if (oldServicePlaylist != null) {
                            // Must run before isEqualTo and isSameAs below.
                            Playlist.checkState();

                            // Playlist.checkState() has already run above, as these comparisons
                            // need.
                            if (!oldServicePlaylist.isEqualTo(playlist)) {
                                if (oldServicePlaylist.isSameAs(newServicePlaylist)) {
                                    // The service's own index is trusted only when it points at
                                    // the item the service reports as current; an index of -1 or a
                                    // mismatch makes the code search the new playlist for that
                                    // item instead.
                                    int oldTrack = oldServicePlaylist.getCurrentIndex();
                                    if (oldTrack == -1
                                            || !AudioItem.areSame(
                                            oldServicePlaylist.getItem(oldTrack),
                                            audioService.getCurrentItem())) {
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            // Look up the service's current item in the new playlist.
                                            oldTrack = newServicePlaylist.indexOf(audioItem);
                                            // A failed item match falls back to matching by URI.
                                            // Example: the service plays the item at index 2 of
                                            // the old list and the expanded list holds it at index
                                            // 5, so indexOf or indexOfUri returns 5 and
                                            // setCurrentIndex(5) follows.
                                            if (oldTrack == -1) {
                                                oldTrack = newServicePlaylist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            oldTrack = -1;
                                        }
                                    }
                                    // An index of -1 or one outside the new list leaves the new
                                    // playlist's current index as it was built.
                                    if (newServicePlaylist.isValidIndex(oldTrack)) {
                                        newServicePlaylist.setCurrentIndex(oldTrack);
                                    }
                                } else {
                                    newServicePlaylist = null;
                                }
                            }
                            if (newServicePlaylist != null) {
                                // Copies the service's playback state into the new playlist so a
                                // later savePlayerPrefs or savePlaylist records what the service
                                // is really doing.
                                newServicePlaylist.playerState = audioService.getState();
                            }
                        }
                        if (newServicePlaylist != null) {
                            // startPosition is reset after each setPlaylist so the new list is not
                            // started at an offset left over from an earlier track.
                            audioService.setPlaylist(newServicePlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    // updateAdapter repoints the adapter at the new playlist, restores the saved
                    // scroll position and may start a pending auto-play.
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the shared playlist data.
                    savePlaylist();

                    // When the service was idle or held the old version of this list, it ends up
                    // with the activity's own playlist object, so later index and mode changes
                    // made here are seen by the service directly.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar, times, title and buttons, since the service may now
                    // hold a different list.
                    updateControls();

                    // Restarts the time blink for a paused service, because updateControls may
                    // have reset it.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found. Have Audio369724_PlaylistManager expand it.
                expandPlaylist();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expansion has completed.
                //
                // Update the displayed playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same handoff as PLAYLIST_LOADED, except that no savePlaylist call is made, since
                // expandPlaylist asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio369724_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Playlist newServicePlaylist = playlist;
                    if (audioService != null) {
                        Playlist oldServicePlaylist = audioService.getPlaylist();
                        if (oldServicePlaylist != null) {
                            Playlist.checkState();
                            if (!oldServicePlaylist.isEqualTo(playlist)) {
                                if (oldServicePlaylist.isSameAs(newServicePlaylist)) {
                                    int oldTrack = oldServicePlaylist.getCurrentIndex();
                                    if (oldTrack == -1
                                            || !AudioItem.areSame(
                                            oldServicePlaylist.getItem(oldTrack),
                                            audioService.getCurrentItem())) {
                                        AudioItem audioItem = audioService.getCurrentItem();
                                        if (audioItem != null) {
                                            oldTrack = newServicePlaylist.indexOf(audioItem);
                                            if (oldTrack == -1) {
                                                oldTrack = newServicePlaylist.indexOfUri(audioItem.uri);
                                            }
                                        } else {
                                            oldTrack = -1;
                                        }
                                    }
                                    if (newServicePlaylist.isValidIndex(oldTrack)) {
                                        newServicePlaylist.setCurrentIndex(oldTrack);
                                    }
                                } else {
                                    newServicePlaylist = null;
                                }
                            }
                            if (newServicePlaylist != null) {
                                newServicePlaylist.playerState = audioService.getState();
                            }
                        }
                        if (newServicePlaylist != null) {
                            audioService.setPlaylist(newServicePlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh spinner always
                // stops once expansion reports completion.
                disableRefresh();
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved.
            } else if ("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Audio369724_PlaylistManager encountered an error.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS");
                // A status name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException; only ERROR_EXPANDING changes the UI, by stopping the
                // refresh spinner.
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            disableRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // The part of AudioService that we are interested in
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every branch is skipped while the service plays a playlist other than this activity's,
         * so another list's playback never moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do not update anything in this class unless we manage the current
            // playlist.
            if (!Audio369724.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED".equals(action)) {
                // Broadcast by AudioService when state changes.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATE");
                intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw, so every
                // STATE_CHANGED broadcast must carry a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
                switch (playbackState) {
                    // Stopped may arrive after onStop nulled seekBar, hence the fresh lookup
                    // before resetting progress to 0.
                    case Stopped:
                        // Reset seek bar and current time.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Show the play button and hide the pause button.
                        setPlayButtons(false);

                        // Stop blinking the current time.
                        resetBlink();

                        // If the status bar was showing not a message but rather the
                        // current track's title, reset it to blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clears the title only when it showed a track title; a status already
                            // showing the no_track message is left as it is.
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once so the user can stop a track still
                    // buffering, and resets the time to 0:00.
                    case Preparing:
                        // Update the track title to computed title of current track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button and hide the play button.
                        setPlayButtons(true);

                        // Stop blinking the current time.
                        resetBlink();

                        // Reset seek bar and current time to 0.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateControls sets the seek bar maximum from the new track's duration and
                    // restarts the once-a-second progress poll.
                    case Playing:
                        updateControls();

                        // Show the pause button and hide the play button.
                        setPlayButtons(true);

                        // Stop blinking the current time.
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the current-time blink; resetBlink
                    // in the other states stops it again.
                    case Paused:
                        // Show the play button and hide the pause button.
                        setPlayButtons(false);

                        // Start blinking the current time.
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // Redrawing every row lets the adapter update its per-row play indicators for the
                // new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // POSITION_CHANGED moves the seek bar and the time label together; a missing extra
            // reads as position 0.
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED".equals(action)) {
                // Broadcast by AudioService when the seek position changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalnerex.LaguCintaBikinBaper.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text shows the no_track message; a non-empty text is replaced by
            // a blank title when the service is stopped and the status currently shows a track
            // title, matching what Stopped does.
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Broadcast by AudioService when now playing text changes.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }

                setTrackTitle(s);
                return;
            }

            // TRACK_CHANGED is in the filter but changes nothing here; the visible updates come
            // from the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts.
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A playback error message replaces the status text; a broadcast without a message
            // leaves the title unchanged.
            if ("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR".equals(action)) {
                // Broadcast by AudioService on a playback error.
                // We simply update the status bar with the error message.
                String s = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
                return;
            }
        }
    }

    // The part of AudioCacheService that we are interested in
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Stuff we need to maintain our connection to AudioCacheService
    private AudioCacheService cacheService;
    /**
     * cacheBound and cacheService are set when the cache service connects; while cacheService is
     * null, the context-menu cache actions fall back to startService intents.
     */
    private boolean cacheBound;
    /**
     * onStop cancels this task and sets it to null.
     */
    private CacheSyncTask syncTask;
    /**
     * Reconciles the cache service's entries with the playlist on a background thread, correcting
     * cached flags and states and starting or stopping downloads, then redraws the list on the UI
     * thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute read it without
         * a null check.
         */
        Audio369724 activity;

        // Called after finish in UI thread.
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A task cancelled after doInBackground finished still reaches here on some paths, so
            // the isCancelled check keeps a stopped activity's list from being redrawn.
            if (!isCancelled()) {
                if (changed) {
                    // Synchronize adapter.
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        // Called after cancel in UI thread.
        @Override
        protected final void onCancelled() {
            // Do not synchronize adapter.
        }

        // Run on background thread by execute.
        @Override
        protected final Boolean doInBackground(Void[] voids) {
            // Becomes true as soon as any setFlag or setState call runs; onPostExecute redraws the
            // list only in that case.
            boolean changed = false;

            Playlist p = activity.playlist;
            if (p != null && activity.cacheService != null) {
                // Synchronize cache.
                boolean copy =
                        CacheSettings.isCacheEnabled();
                // copy says whether cached copies are kept and download whether queued items
                // download automatically; both are read once per run.
                boolean download =
                        CacheSettings.isAutoDownloadEnabled();
                String streamUri;
                AudioItem audioItem;
                // With the player service bound, the loop also mirrors playback state into the
                // cache; without it, only the cached flags and DOWNLOADED states are corrected.
                if (activity.audioService != null) {
                    // currentItem is AudioItem.empty() when the service is on another playlist, so
                    // no item of this list compares as current.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel from onStop stops the
                    // loop between items rather than mid-item.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            streamUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(streamUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(streamUri);
                                // An item flagged as cached keeps its flag only when copying is
                                // enabled, the entry has a non-empty file name and that file
                                // exists under the cache path; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    // The item is marked as downloaded.
                                    if (copy) {
                                        // The cache has a copy of the file if we have a
                                        // filename for the cache item and that file exists.
                                        if (activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                            // The cache has a copy.
                                        } else {
                                            activity.cacheService.setFlag(streamUri, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.cacheService.setFlag(streamUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // The item is not marked as downloaded.
                                    CacheItem.CacheState state = cacheItem.state;
                                    // An unflagged DOWNLOADED entry is flagged when its file
                                    // exists and copying is on; otherwise its state goes back to
                                    // NONE. Example: copying off and state DOWNLOADED gives
                                    // setState NONE and changed becomes true.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (copy) {
                                            if (activity.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                                activity.cacheService.setFlag(streamUri, true);
                                            } else {
                                                activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Start or stop downloading.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only with auto-download on,
                                // and never for uncacheable items or live streams.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    // Download the item if it is not a live stream.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stop the item if it is no longer the one being played.
                                    if (!isPlaying || !isCurrentItem) {
                                        // A PLAYING or STREAMING entry is set to STOPPED once it
                                        // is no longer the service's current item of this
                                        // playlist, so at most the current item keeps an active
                                        // state.
                                        activity.cacheService.setState(streamUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the service's playback state for the current item.
                            if (isPlaying && isCurrentItem) {
                                // The current item's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves the entry as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(streamUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(streamUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the cached flag and DOWNLOADED state are
                    // reconciled; no download is started and no playback state is mirrored.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            streamUri = audioItem.uri;
                            if (activity.cacheService.hasEntry(streamUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(streamUri);
                                if (cacheItem.cached) {
                                    // The item is marked as downloaded.
                                    if (copy) {
                                        if (activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                            // The cache has a copy.
                                        } else {
                                            activity.cacheService.setFlag(streamUri, false);
                                            changed = true;
                                        }
                                    } else {
                                        activity.cacheService.setFlag(streamUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // The item is not marked as downloaded.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (copy) {
                                            if (activity.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(activity.cacheService.getPath(cacheItem.fileName)).exists()) {
                                                activity.cacheService.setFlag(streamUri, true);
                                            } else {
                                                activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            // The result is boxed because AsyncTask passes it to onPostExecute as a Boolean.
            return new Boolean(changed);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible; the tick interval
        // is decided by BlinkTimer.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // titleBlinkOn flips after every tick, so successive ticks alternate; resetBlink
                // stops the timer and forces the label visible.
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where the dialogs must be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position while playing and reschedules itself on the seek bar every 1000
     * ms; once the service stops playing or seekBar is null, no further post is made.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Connection to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks on audioService below
            // tolerate this lookup yielding nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the seek bar and play buttons to reflect the play state of the
            // service when we connected.
            updateControls();

            // Blink the current time if playback is paused.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Paused playback of this list blinks the time at once, since no STATE_CHANGED
                // broadcast is sent just because the activity connected.
                if (titleBlinker != null) titleBlinker.start();
            }

            // Decides which playlist object the activity and service share: a service with no
            // tracks gets ours, and one holding the same list keeps its copy, which the activity
            // then adopts.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play is switched off so handing over the list does not by itself start
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no tracks, so give it our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service holds the same playlist, use its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's copy keeps the current index and player state in
                        // step with what is playing; the adapter is repointed so rows show that
                        // copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Play the track requested by the starting intent, if any.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the starting intent's AutoPlayTrack extra; it is
                    // cleared after one use so a later reconnect does not replay it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // With no explicit track, a pending auto-play starts at the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIcon(getShuffleMode());
            // The icons are updated after the service is known because getShuffleMode and
            // getRepeatMode may fall back to the service's modes.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Once connected, the context-menu cache actions call cacheService directly instead of
            // sending intents; the file change and merge below run in that order on each
            // connection.
            cacheBound = true;

            // Use the cache status file for this activity.
            cacheService.changeFile("audio_cache.dat");

            // Merge in the cache file of this activity.
            cacheService.loadAndMerge("Audio369724_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // infoTask is dropped together with the cache binding.
            infoTask = null;
        }
    };

    /**
     * Called with the swatch color found for the toolbar, or -1 when none was found.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int actionBarColor) {
        // Color the music controls bar if a swatch color was found.
        if (color != -1) {
            // Only a real swatch color tints the control bar; -1 keeps the layout's background.
            barColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        // An action bar color of -1 makes applyColors derive the colors from the toolbar theme
        // instead.
        applyColors(actionBarColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view through setContentView(), so the views found below
        // exist from here on.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio369724_activity_title);

        // The control bar is a ViewStub inflated with the music_controls layout; NO_ID as inflated
        // id keeps the id declared in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the handlers for the music buttons.
        if (playButton == null) {
            // The buttons are looked up only after the stub is inflated, since they live in the
            // inflated layout.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A RecyclerView with id recycler must exist in audio_main; many later calls use it
        // without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 means not yet known; a value set earlier is kept.
        if (sourceId == -1) {
            sourceId = AppStyle.getSourceId(this);
        }

        boolean showingDialog;
        // Restores the dialog, status and refresh flags written by onSaveInstanceState; each key
        // here must match the one written there.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means a track info fetch was interrupted; showingDialog then
            // counts as true so the playlist is reloaded with a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved status text so an error or title survives rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // startProgressWhenReady and needRefresh decide whether the refresh item exists and
            // spins when onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        // Check the starting intent for a track to play automatically.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to play once the service connects; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared so only the intent's track index, not an old flag, can trigger auto-play.
        autoPlayPending = false;

        // When the manager is idle, the playlist source is decided now; when it is busy loading or
        // expanding, its broadcast will deliver the playlist, and only the spinner is restored.
        if (!Audio369724_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio369724_track_types, R.array.Audio369724_track_files);
            // An expandable playlist is never built here; it arrives through the PLAYLIST_LOADED
            // or PLAYLIST_EXPANDED broadcast.
            if (playlistExpandable) {
                // An expandable playlist is loaded through Audio369724_PlaylistManager.
                needRefresh = true;

                // When showing track info, a max age of 0 makes loadPlaylist refresh.
                long maxAge = !showingTrackInfo && !showingDialog ? 86400000L : 0L;

                // maxAge is 86400000 ms, that is 24 × 60 × 60 × 1000, a one-day-old saved
                // playlist; with the info dialog showing or pending, 0 is passed instead.
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Track file names are resolved relative to this asset folder, which
                // onPrepareDialog and setRingtoneOrSound also use through playlist.folder.
                builder.folder = "Audio369724/playlist_836796_647284_369724";
                // The four resource arrays are read in parallel, so entry i of files, titles,
                // descriptions and types describe the same track.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio369724_track_files,
                		R.array.Audio369724_track_titles,
                		R.array.Audio369724_track_descriptions,
                		R.array.Audio369724_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The stored shuffle and repeat modes are applied at build time so the list starts
                // in the user's last mode.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // ownerClassName ties the playlist to this activity class.
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter for the resource-built list; the service is not yet bound,
                // so no auto-play happens here.
                updateAdapter();
            }
        } else {
            // A playlist has been saved before.
            if (savedInstanceState == null) {
                // Only a fresh start needs these flags recomputed; after recreation they were
                // restored from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio369724_track_types, R.array.Audio369724_track_files);
            }

            // Show the refresh progress while Audio369724_PlaylistManager is working.
            if (Audio369724_PlaylistManager.isExpanding(this)) {
                // The spinner is shown now, or deferred through startProgressWhenReady if the menu
                // does not exist yet.
                enableRefresh();
            }
        }

        // Control the volume of the STREAM_MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads into the content ad container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded into lastRotation.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)). getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Applies theme-derived colors at once; onToolbarSwatchReady may later reapply them with a
        // swatch color.
        applyColors(-1);
    }

    /**
     * Sets toolbarColor for the main controls and texts and controlTint for the inactive shuffle
     * and repeat icons, then tints each view found.
     */
    private void applyColors(int providedActionBarColor) {
        // Derive the control color from the toolbar theme unless an explicit
        // color is provided.
        if (providedActionBarColor == -1) {
            // Without a toolbar theme attribute, toolbarColor keeps its previous value.
            int appToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (appToolbarTheme != 0) {
                toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, appToolbarTheme));
            }
        } else {
            // An explicit color wins over the theme's foreground color.
            toolbarColor = providedActionBarColor;
        }
        controlTint = toolbarColor;
        // controlTint starts as toolbarColor and becomes the theme's inactive variant of it when a
        // toolbar theme exists.
        int appToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (appToolbarTheme != 0) {
            controlTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, appToolbarTheme), toolbarColor);
        }

        // Apply the color to the play and pause buttons and the
        // track title view.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces each icon's pixels with the color while keeping its alpha, so icons of
        // any source color come out in one tint.
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start in controlTint; updateShuffleIcon and
        // updateRepeatIcon later switch the active mode to toolbarColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }
    /**
     * Builds the event name: "Audio" + '_' + "event" gives "Audio_event", lowercased to
     * "audio_event".
     */
    private static String getAnalyticsEvent() {
        StringBuilder sb = new StringBuilder();
        sb.append("Audio");
        sb.append('_');
        sb.append("event");
        return sb.toString().toLowerCase();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the audio service.
        playerType = PodcastPreferences.getPlayerType(this);
        // The flags prevent a second bind while one is pending or established.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 are what the service receives with this binding.
            Intent playIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
            // onServiceConnected, not during this call.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }


        // Register the receivers for the audio service, the ringtone service and
        // the playlist manager.
        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; an action missing here
            // would never reach it.
            IntentFilter intentFilter = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // While audioService is still null, as on a first start, this shows the reset state;
        // onServiceConnected calls it again once the binding is live.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist is refreshed on return: a completed expansion is expanded
        // again, a saved playlist is reloaded with a one-day max age, and any other status leaves
        // it as is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio369724_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track before the activity may be
        // killed.
        savePlayerPrefs();
        paused = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads into the content ad container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless Audio369724_PlaylistManager is still expanding it.
        if (playlistExpandable && !Audio369724_PlaylistManager.isExpanding(this)) {
            // While the manager is expanding, the save is skipped; the expand request already asks
            // the manager to save once it finishes.
            savePlaylist();
        }

        // Stop the background task.
        if (syncTask != null) {
            // cancel(true) may interrupt the sync task's thread; its loop also polls isCancelled
            // between items.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service, if we are connected.
        if (serviceBound) {
            // Unbinding does not stop a service that was also started with startService, so
            // playback started by playTrack continues in the background.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            // Unregistering here pairs with the registration in onStart, which recreates the
            // receivers next time.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to the track title view and the seek bar.
        trackTitleView = null;
        // Dropping the cached views forces fresh lookups after a restart.
        seekBar = null;

        // Collapses any spinning refresh action so it does not spin on return.
        disableRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancel any running track info task.
        if (pendingTask != null) {
            // The info task is interrupted so it cannot post a dialog to a destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Cleared after onSaveInstanceState has already stored it, so a recreated activity still
        // knows about the interrupted fetch.
        pendingItem = null;

        // Release all references to the service, since we are going away.
        audioService = null;

        // Stops blink ticks that would otherwise keep touching a destroyed activity's view.
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this destruction is a configuration change whose state is retained.
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem must be Parcelable; it is stored only while a fetch is under way.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the open dialog; a closed dialog keeps the last
        // stored value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags restore the refresh item and the status text after recreation; the keys must
        // match those read in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty base playlist in the current modes, hands it to the manager through its
     * static setter before sending the intent, then passes the resource array ids; the manager
     * answers with PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist() {
        // Have Audio369724_PlaylistManager expand the playlist.
        Intent intent = new Intent(
                "com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio369724_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio369724/playlist_836796_647284_369724";
        // AUTOMATIC load mode and the folder match the resource-built playlist in onCreate, so
        // both paths describe tracks alike.
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio369724_PlaylistManager.setCurrentPlaylist(builder.build());

        // Send the resource arrays used to build the playlist to the manager,
        // and tell it to save the playlist when expansion is done.
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369724_track_files);
        // The manager gets resource ids rather than strings and reads the arrays itself, in the
        // same parallel order used in onCreate.
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369724_track_titles);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369724_track_descriptions);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369724_track_types);
        // This file name is shared with loadPlaylist and savePlaylist, so an expanded playlist is
        // saved where the next load looks.
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369724_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        enableRefresh();
    }

    /**
     * onCreateContextMenu and onContextItemSelected consult these flags; setting one false removes
     * that action.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    /**
     * Returns early when onCreate has not found the recycler yet; otherwise creates the adapter
     * once and afterwards only repoints it at the current playlist.
     */
    private void updateAdapter() {
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            // The activity is passed as context and as both listener interfaces it implements.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369724);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlayerPrefs; restoring it here brings the list back to the
        // row that was topmost.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int firstVisibleItem = sharedPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // pending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // Plays the requested track only when the service is stopped, or paused on a different
        // playlist. Example: AutoPlayTrack 3 with a stopped service gives playTrack(3); with a
        // service playing another list nothing starts, yet the request is still cleared.
        if (autoPlayTrack >= 0) {
            // Play the requested track if the service is stopped, or paused on
            // another playlist.
            boolean doPlay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !doPlay)) {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not it played, so the request fires at most once.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Same rule as above, starting at track 0.
            boolean doPlay = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !doPlay)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the auto-play branches ran.
        autoPlayPending = false;
    }

    /**
     * -1 means no track was requested by the starting intent.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, even if playback cannot start, then fetches the
     * row item from the adapter, gives the playlist to the service and sends a play intent with
     * the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter is the item source here, so position must be an adapter position, which
        // equals the playlist index.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }
        // A missing item or an unbound service ends here with only the current index changed.
        if (audioItem == null) {
            return;
        }

        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // Auto-play is off because the play intent below names the track explicitly.
        audioService.setAutoPlay(false);

        // The service supplies its own play action and class, so this code does not hard-code
        // them.
        Intent i = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", position);
        startService(i);

        // Forces updateControls to rewrite the title with the new track's now-playing text.
        trackTitleView = null;

        // When unbound, the same play intent is used to bind, and onServiceConnected refreshes the
        // controls; when bound, they are refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * The common gate for service-driven UI: true only when both exist and the service's playlist
     * isSameAs this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // Shared preferences holding the shuffle and repeat modes.
    private SharedPreferences getPreferences3() {
        // A named preferences file, separate from the activity-scoped one holding listIndex,
        // stores the shuffle and repeat modes.
        return getSharedPreferences("com.jalnerex.LaguCintaBikinBaper.AudioActivity", Context.MODE_PRIVATE);
    }

    // Set the repeat mode and remember it.
    private void setRepeatMode(Playlist.RepeatMode value, String string) {
        // The mode goes to the service, the playlist and the icon before being persisted, so all
        // three agree even if saving fails.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences sharedPrefs = getPreferences3();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                // commit writes synchronously, so a read right after, such as in
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        // A toast is shown only for a non-empty message; menu selections pass null and stay
        // silent.
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    // Set the shuffle mode on our playlist and the service's playlist, and
    // remember it.
    private void setShuffleMode(Playlist.ShuffleMode value, String string) {
        // SHUFFLE reorders our list at once; switching to SEQUENTIAL only records the mode here,
        // with no reordering call.
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            // The service's list is shuffled separately only when playlist is null or hasSameOrder
            // reports a different order, so a list already in our order is not reshuffled away
            // from it.
            if (value == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(value);
        SharedPreferences sharedPrefs = getPreferences3();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            showToast(string);
        }
    }

    // Get the saved repeat mode, falling back to the playlist, the service, or OFF.
    private Playlist.RepeatMode getRepeatMode() {
        // getPreferences3 is the only store read first; the playlist and service are consulted
        // only if it yields nothing.
        SharedPreferences sharedPrefs = getPreferences3();
        Playlist.RepeatMode result = null;
        if (sharedPrefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw; since valueOf
            // never returns null, the fallbacks below run only when sharedPrefs is null.
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    // Get the saved shuffle mode, falling back to the playlist, the service, or
    // SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
        SharedPreferences sharedPrefs = getPreferences3();
        Playlist.ShuffleMode result = null;
        if (sharedPrefs != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    // Save the player's preferences.
    private void savePlayerPrefs() {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null) {
            // NO_POSITION, returned for an empty list or when no row is fully visible, is stored
            // as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, since name() is called on
                        // it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit runs synchronously, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // START of options menu methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies every item; the code below removes or adjusts share and
        // refresh.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction set, share is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when refreshing is offered; a spinner request made before the
        // menu existed is replayed now through enableRefresh.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked submenu entries follow the stored modes
        // even after changes made with the control bar buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // default falls into OFF, so an unexpected mode checks repeat off.
                switch (mode) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees those
        // items.
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes to the service as an intent; with no service bound nothing is sent, but
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position first so updateAdapter restores it when the expanded
                // list arrives.
                savePlayerPrefs();

                // Show a spinner in the refresh menu item and have
                // Audio369724_PlaylistManager expand the playlist.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // With a track in the service: the listening_to text around the now-playing title
                // plus the item's URI when shareable. Otherwise the playlist's current item is
                // described. Example: title "Song A" and a shareable URI give listening_to("Song
                // A") + " " + URI.
                String s = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else {
                    // Nothing is playing. Share the current track of the playlist.
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        s = describeItem(playlist.getCurrentItem());
                    }
                }
                // Empty share text falls back to listening_to with the app name.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppStyle.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);

                startActivity(intent);
                handled = true;
                break;
        }
        // Items not handled above are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // END of options menu methods
    ///////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    // START of context menu methods
    ///////////////////////////////////////////////////////////////////////////

    // Build the context menu for the item at the given position.
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all, so every item added below refers to a real
        // playlist index.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Attempt to get the title of the track to set the context menu header.
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The group id selects the action, and the item id carries the playlist position,
            // which onContextItemSelected uses to find the track again.
            menu.add(6 /* track info */,
                    position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony, checked again in
        // setRingtoneOrSound.
        if (allowRingtone && hasTelephony()) {
            menu.add(1 /* ringtone */,
                    position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2 /* notification sound */,
                    position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3 /* alarm sound */,
                    position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4 /* share */,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle a context item selection.
     *
     * @param item the selected menu item
     *
     * @return <b>true</b> if the context menu click was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onCreateContextMenu; -1 marks an item not
        // built here, which goes to super.
        int originalItemId = item.getItemId();
        if (originalItemId == -1) {
            return super.onContextItemSelected(item);
        } else if (item.getGroupId() == 6 /* track info */) {
            // Get the context item's AudioItem from the playlist.
            AudioItem audioItem = null;
            if (playlist != null) {
                // The position is looked up again, as the playlist may have been replaced since
                // the menu opened.
                audioItem = playlist.getItem(originalItemId);
            }
            if (audioItem != null) {
                audioItem.type.isLiveStream();

                // Remember the item and show the progress dialog while its info loads.
                pendingItem = audioItem;
                // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                // pendingItem.
                showDialog(3);
            }
            return true;
        } else {
            Intent intent = null;
            AudioItem audioItem;

            // Groups 1 to 3 share a chain: on API 23+ without write-settings access the settings
            // screen comes first, then the storage permission, then setRingtoneOrSound. Example:
            // ringtone without access gives requestWriteSettingsPermission(1, pos), then
            // onActivityResult(50), requestStoragePermission(1, pos) and finally
            // setRingtoneOrSound.
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, originalItemId);
                        } else {
                            requestWriteSettingsPermission(1, originalItemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, originalItemId);
                        } else {
                            requestWriteSettingsPermission(2, originalItemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, originalItemId);
                        } else {
                            requestWriteSettingsPermission(3, originalItemId);
                        }
                    }
                    break;
                case 4: // share
                    if (allowShare) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(originalItemId);
                            if (audioItem != null) {
                                // describeItem already wraps the text in listening_to, so the
                                // fallback applies only when that whole result is empty.
                                String s = describeItem(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppStyle.getAppName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 11 to 19 are handled here though onCreateContextMenu does not add them.
                case 11: // download and play
                    // Download and play: queues a download whose completion fires a PendingIntent
                    // that plays this track, reloading the saved playlist if the service needs it.
                    if (playlist != null) {
                        audioItem = playlist.getItem(originalItemId);
                        if (audioItem != null) {
                            if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                                // Live streams are not downloaded.
                                return true;
                            }

                            // A fresh id per request becomes the PendingIntent request code, so
                            // two such downloads get distinct PendingIntents instead of one
                            // overwriting the other.
                            int notificationId = IdGenerator.next();

                            // Build the PendingIntent that starts playback once the
                            // download completes.
                            Playlist p = playlist;
                            String title = audioItem.title;
                            // The play intent names the track index, the playlist id and the
                            // manager's action prefix, so the service can find this track later
                            // without the activity.
                            Intent i = new Intent("com.jalnerex.LaguCintaBikinBaper.audio.action.PLAY", null, this,
                                    AudioService.class);
                            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", originalItemId);
                            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);

                            if (p != null) {
                                i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_ID", p.id);
                            }
                            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio369724_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio369724_PlaylistManager.createLoadIntent(this, "Audio369724_playlist.json");
                            // The load intent gets its own fresh request code, separate from the
                            // play intent's.
                            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    notificationId,
                                    i,
                                    0);

                            // A null PendingIntent means the play action could not be prepared,
                            // and the user is told the audio service could not start.
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    // The bound cache service queues the download directly, with
                                    // no toast and auto-play on completion.
                                    cacheService.enqueueDownload(
                                            audioItem.uri,     // streamUri
                                            false,                        // showToast
                                            true,                         // autoplay
                                            playIntent);  // autoPlayOnCompleted
                                } else {
                                    // Not bound to the cache service, so start it with an intent.
                                    Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    // Without a binding, the same request goes to
                                    // AudioCacheService as a DOWNLOAD intent carrying the URI, the
                                    // auto-play flag and the PendingIntent.
                                    serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Plain download: live streams and uncacheable items are refused, and auto-play is
                // false.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(originalItemId);
                        if (audioItem != null) {
                            if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                                return true;
                            }

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Not bound to the cache service, so start it with an intent.
                                Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Stopping a download needs a bound cache service; without one there is no intent
                // fallback and nothing happens.
                case 13: // stop downloading
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(originalItemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14: // play
                    playTrack(originalItemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrack(originalItemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause applies only when the service plays this playlist and the chosen row is
                // its current track; otherwise the selection does nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(originalItemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // Stop follows the same rule as pause.
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(originalItemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                // Rewind: for the current track of the playing list, the service seeks to 0 and
                // the cached progress is reset; for any other track only the cached progress is
                // reset, which needs a bound cache service.
                case 18: // rewind to the beginning
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(originalItemId)) {
                            playlistChanged = true;

                        	audioService.startPosition = 0;
                        	audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Reset the saved position in the cache as well.
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(originalItemId), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(originalItemId),
                                        /* seekPosition */ 0);
                                playlistChanged = true;
                            }
                        }
                        // Rows are redrawn only when something was actually reset, so their
                        // progress indicators match.
                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removing from the cache uses the bound service or, unbound, a DELETE intent with
                // the item's URI.
                case 19: // remove from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(originalItemId);
                        if (audioItem != null) {
                            // Remove the item from the cache.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.uri);
                            } else {
                                // Not bound to the cache service, so start it with an intent.
                                Intent serviceIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above consumes the selection, even when a guard made it do
            // nothing.
            return true;
        }
    }

    /**
     * Stores the pending action, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale
     * dialog when Android wants one) and returns, or, already granted, runs the action now and
     * clears the pending values.
     */
    private void requestStoragePermission(int requestCode, int originalItemId) {
        pendingRequestCode = requestCode;
        pendingRequestValue = originalItemId;

        // When the permission is missing, both branches return; the action then runs later from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

             // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if
                // the user agrees.
                String message = getString(R.string.file_save_permission_request);
                // One handler serves both dialog buttons: positive requests the permission using
                // the stored code, and anything else clears the pending action.
                final DialogInterface.OnClickListener buttonHandler =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(
                                        Audio369724.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Just cancel the operation.
                                pendingRequestCode = -1;
                                // Cancelling clears both values so a later permission result
                                // cannot act on a stale choice.
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also clears the pending
                // action.
                showPermissionDialog(message, buttonHandler, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // If we reach here, then we have permission to save files.
        switch (requestCode) {
            // Codes 1 to 3 map to the three RingtoneManager types; any other code does nothing.
            case 1: // ringtone
                setRingtoneOrSound(originalItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setRingtoneOrSound(originalItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setRingtoneOrSound(originalItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the action runs, so each request fires once.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Both buttons share buttonHandler, which tells them apart through its which argument;
     * cancelListener covers dismissal without a button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener buttonHandler,
            DialogInterface.OnCancelListener cancelListener)  {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones requestStoragePermission passes; the position comes from
        // pendingRequestValue, which must still hold what was stored before the request.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A cancelled request delivers empty result arrays, so the length check comes
                    // before reading the first result.
                    setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Stores the pending action and asks the user to allow system settings changes; a yes opens
     * the settings screen, whose return is handled in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int originalItemId) {
        pendingRequestCode = requestCode;
        pendingRequestValue = originalItemId;

        // Ask the user to allow modifying system settings.
        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener changeWriteSettingsHandler =
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.jalnerex.LaguCintaBikinBaper"));
                        // Request code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Just cancel the operation.
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, changeWriteSettingsHandler, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Before API 23 settings can be written without this permission, so the check reports true.
     */
    private boolean canWriteSettings() {
        // Modifying system settings needs a permission from API level 23 on.
        return Build.VERSION.SDK_INT >= 23
                ? Settings.System.canWrite(this)
                : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the result of the write settings permission request.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            } else {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
        }
        // Passed on so other request codes reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Show the track info dialog.
    void loadTrackInfo(AudioItem audioItem, StreamInfo info) {
        // Used for live streams, which have no file tags.
        loadTrackInfo(audioItem, info, null);
    }

    // tags are the file's own, from an asset or remote file; null for a stream or unread tags
    void loadTrackInfo(AudioItem audioItem, StreamInfo info, final TrackInfo tags) {
        // Pending state is cleared at once; the dialog work is posted to the handler, so it runs
        // on the main thread whatever thread delivered the result.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final StreamInfo info2 = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds and prepares it anew.
                    removeDialog(3);

                    // Both null and the shared empty StreamInfo mean no server data, so the title
                    // is the item's own and the server section stays blank.
                    if (info2 == null || info2 == StreamInfo.empty()) {
                        // No stream info.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A server reply adds its song title under the item title and builds a
                        // server block: online or offline from status, then current and unique
                        // listeners, peak, maximum and bitrate, one per line. Example: item "Radio
                        // X" and song "Tune" give "Radio X", two line breaks, then "Tune".
                        String nl = System.getProperty("line.separator");
                        if (info2.getSongTitle().length() > 0) {
                            // We got a shoutcast stream title.
                            trackInfoTitle = item.title + nl + nl + info2.getSongTitle();
                        } else {
                            // We did not get a shoutcast stream title.
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast server details.
                        trackInfoShoutcast = getString(info2.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info2.currentListeners, info2.uniqueListeners)
                                + nl
                                +
                                getString(R.string.metadata_peak_listeners, info2.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, info2.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, info2.bitrate);
                    }

                    // Artist, album and year come from the file's tags; without tags they are
                    // blank, so their sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    // Without tags, blank artist, album and year make onPrepareDialog hide those
                    // sections.
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description comes from the playlist item, not from the tags.
                    trackInfoDescription = item.description;

                    // Show the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields, since it returns
                    // early when this is false.
                    showingTrackInfo = true;
                    // Dialog 2 is managed: onCreateDialog runs once, and onPrepareDialog refills
                    // the fields on every show.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // True if the given stream URI differs from lastHtml.
    private boolean isNewHtml(String htmlFile) {
        // True only for a non-null URI that differs from lastHtml. Example: lastHtml null and URI
        // "a.mp3" give true; a null URI gives false.
        boolean fresh = htmlFile != null && !htmlFile.equals(lastHtml);
        return fresh;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog, 3 the progress dialog; other ids go to the
        // superclass.
        switch (id) {
            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The view is inflated once and kept in trackInfoView, which onPrepareDialog and
                // onSaveInstanceState read.
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	    @Override
                    	    public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                    	    }
                        })
                        .create();
                break;
            }
            case 3:
                // Progress dialog shown while the track info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so it is rebuilt next
                // time; with no task pending it only cancels.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }                	
                });
                break;
            default: dialog = super.onCreateDialog(id); break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Called on each showDialog, so the fields reflect the latest loadTrackInfo values.
        if (id == 2) {
            // Fills the dialog only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text are shown together when the value is
                // non-empty and hidden together otherwise, so no empty heading appears.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The server block is blank for files, so this section appears only for live
                // streams that answered.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section also restores the saved scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Restore the scroll position once the view has been laid out.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Load the info of pendingItem in a background task and show it when
            // that task completes.
            final AudioItem item = pendingItem;
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // through a post.
            if (item != null) {
                // A live stream is queried only when isNewHtml reports its URI differs from
                // lastHtml; otherwise the dialog opens with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // The item is a live stream. Query the Shoutcast server.
                        pendingItem = item;

                        RemoteTrackInfoTask.ResultListener callback = new RemoteTrackInfoTask.ResultListener() {
                            public void onPreExecute() {
                            }

                            public void onResult(StreamInfo result) {
                                loadTrackInfo(item, result);
                            }

                            public void publishProgress(StreamInfo code) {
                            }

                            public void onCancelled() {
                            }
                        };
                        // The task is stored in pendingTask so cancelling the progress dialog or
                        // destroying the activity can stop it.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        loadTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // File tags come back through onTrackInfo, which opens the dialog with no
                    // stream info.
                    InfoCallback callback = new InfoCallback() {
                        public void onPreExecute() {
                        }

                        public void onTrackInfo(TrackInfo result) {
                            loadTrackInfo(item, null, result);
                        }

                        public void publishProgress(StreamInfo code) {
                        }

                        public void onCancelled() {
                        }
                    };

                    // See if the item is in assets, and if so, get an
                    // AssetFileDescriptor for the file.
                    if (item.isAsset()) {
                        // Asset tracks are read through an AssetFileDescriptor inside the
                        // playlist's folder.
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filenameInfolder;
                            // The folder is prefixed when non-empty. Example: folder "a" and file
                            // "b.mp3" give "a/b.mp3"; an empty or null folder leaves "b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filenameInfolder = folder + "/" + filename;
                            } else {
                                filenameInfolder = filename;
                            }
                            AssetFileDescriptor afd;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            afd = getAssets().openFd(filenameInfolder);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the progress dialog is
                            // removed through a post, so the user is not left with a spinner.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // The item is a remote file.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        // Remote files are fetched by URI in the background.
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Posting the removal defers it until after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // START of broadcast receiver class member variables and methods
    ///////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Broadcast by the background service if it sets the ringtone.
            } else if ("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.ERROR".equals(action)) {
                // Broadcast by the background service if it encounters an error.
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // END of broadcast receiver class member variables and methods
    ///////////////////////////////////////////////////////////////////////////

    // Human-readable name of a ringtone type.
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
        // phone radio, counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Set the selected audio file as a ringtone or sound using SetRingtoneService.
    private void setRingtoneOrSound(int position, int ringtoneType) {
        // Needs mounted external storage and a playlist, refuses live streams and refuses
        // ringtones without telephony; otherwise hands the work to SetRingtoneService, whose
        // result broadcasts go to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null, which gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent with the item so the service can find an asset track.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Alert the user that external storage is not available.
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses, then
     * the URI when shareable, all wrapped in listening_to; an item without a title is described by
     * its URI alone.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis lists only the parts present, comma-separated. Example: title
                // "T", artist "A", no album and year "Y" give "T (A, Y)"; only album "B" gives "T
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The URI is added after a space only for items whose hasShareableUri is true.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                s = title;
            } else {
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // Always wrapped, so even a null item yields the listening_to text around an empty string.
        s = getString(R.string.listening_to, s);
        return s;
    }

    ///////////////////////////////////////////////////////////////////////////
    // START of the methods to manage the music player controls
    ///////////////////////////////////////////////////////////////////////////

    private Toast toast = null;

    /**
     * Routes every control bar button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        // Play hands the current playlist to the service and plays its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent;
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent;
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent;
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent;
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String msg;
            switch (repeatMode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * expandActionView shows the refresh item's progress view; without the item yet, the request
     * is stored for onCreateOptionsMenu.
     */
    private void enableRefresh() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for earlier cannot start after the
     * work is done.
     */
    private void disableRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh and returns early when the layout has none.
     */
    private void updateControls() {
        // Update the seek bar position and the state of the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // When the service is not playing this list, everything is reset: seek bar disabled at 0,
        // play button shown, times 0:00, no_track title, blink stopped.
        if (audioService == null || !isPlayingPlaylist()) {
            // The service is not playing our playlist, so reset the controls.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Rows are redrawn so no row still shows a playing indicator.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The seek bar's maximum is the track duration, in the same units as getPosition.
            int max = audioService.getDuration();
            seekBar.setMax(max);

            String title;
            title = audioService.getNowPlayingText();

            // The title is rewritten only when the view is not cached or shows the no_track
            // message, so another status text, such as an error from the ERROR broadcast, stays
            // while the view is cached.
            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(title);
            }
            // A position of -1 is shown as 0 at 0:00.
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // A duration of -1 shows a total time of 0:00.
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the one-second position poll, which reschedules itself while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Add the OnSeekBarChangeListener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags react: the service seeks only while it plays this list, but the time
            // label follows the thumb in every case. Each updateControls call installs a new
            // listener, replacing the previous one.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The user moved the seek bar thumb slider.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String text = TimeFormatter.format(progress);
                    setCurrentTime(text);
                }
            }
        });

        // Show the play or pause button.
        setPlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved playlist if it is younger than maxAgeMillis; the answer
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: 86400000 ms is one day, and 0 forces the
     * not-loaded path so the list is expanded afresh.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.action.LOAD",
                null, this,
                Audio369724_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369724_playlist.json");
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, and the manager saves it under the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jalnerex.LaguCintaBikinBaper.Audio369724.PlaylistManager.action.SAVE",
                null, this,
                Audio369724_PlaylistManager.class);
        intent.putExtra("com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME", "Audio369724_playlist.json");
        Audio369724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this list. Example: the service plays
        // another list, so isPlayingPlaylist is false and the play button shows.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it toolbarColor; SEQUENTIAL and any other value
     * set the shuffle drawable in controlTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (value) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses controlTint, ONE_TRACK swaps in the repeat-one drawable, and ALL_TRACKS keeps the
     * repeat drawable; the active modes are tinted toolbarColor, and in ALL_TRACKS the second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (value) {
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    //
    // Methods for music player controls
    //

    private void setTotalTime(String time) {
        // The view is found on first use and cached; a missing view makes the call do nothing.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * timeCurrentView is also used by the blink timer and by resetBlink.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in the instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stop blinking and leave the current time visible.
    private void resetBlink() {
        // Stops the blink and forces the label visible, but only once timeCurrentView has been
        // found by setCurrentTime.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
