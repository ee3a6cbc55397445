package com.jalnerex.LaguCintaBikinBaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, remote files
 * and live streams by URL. Screens bind to it (action START) and send it PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS; it answers with local broadcasts and keeps a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The names are sent as the STATE extra, so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.jalnerex.LaguCintaBikinBaper.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static hooks the playlist managers call. */
    private static AudioService instance;

    /** Offset in ms at which the next prepared track starts; cleared once used. */
    public int startPosition;
    /** Playback errors since the last track that started. */
    public int errorCount;
    private boolean autoPlay;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    // A PLAY that arrived before its playlist: it runs once onPlaylistLoaded hands the playlist over
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    @Override public void onCreate() {
        super.onCreate();
        // Used by the static hooks. onDestroy clears it only if no newer instance has replaced it.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startForeground uses CHANNEL_ID. Creating it again on a
        // later onCreate changes nothing.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or with an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing. During Preparing it is ignored and the track still
            // starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (playlist != null && ACTION_NEXT.equals(action)) {
            playlist.advance(Playlist.AdvanceType.MANUAL);
            playTrack(playlist.getCurrentIndex());
        } else if (playlist != null && ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void play(Intent intent) {
        // -1 means no track was named; play(int) then takes the current track.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // A load is asked for only when a load intent came and either no playlist is held or it
        // has another id. A null id plays the playlist already held.
        if (loadIntent != null && (playlist == null || id != null && !id.equals(playlist.id))) {
            // The playlist is not here (its screen may be gone): its manager loads it from its file
            // and hands it over through onPlaylistLoaded.
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The load could not be started, so the waiting PLAY is dropped.
                pendingPlaylistId = null;
            }
        } else if (playlist != null) play(index);
    }

    private void play(int index) {
        // With no current track (index -1) this picks track 0.
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        // PLAY for the track in hand resumes it rather than starting it again
        if (state != PlaybackState.Stopped && currentItem != null && currentItem.isSameAs(playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else playTrack(index);
    }

    private void playTrack(int index) {
        // Covers the -1 left by advancing past the last track with repeat off; the service stops.
        if (!playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The old player is released first so its listeners cannot fire for the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // MediaPlayer does not need the descriptor once setDataSource returns, so closing
                // it here is fine.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else player.setDataSource(currentItem.uri);
            // Playback starts in onPrepared. A failure of openFd or setDataSource goes to fail().
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one track only; clearing it makes the next track start at 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    // The playlist moves on under its repeat and shuffle modes; past the last track with repeat off
    // it has no current track and playback stops
    @Override public void onCompletion(MediaPlayer mp) {
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        playTrack(playlist.getCurrentIndex());
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from calling onCompletion after the error, which would
        // advance the playlist.
        return true;
    }

    private void fail() {
        // stop() leaves errorCount alone. Only a track that starts resets it.
        errorCount++;
        stop();
        // Sent after stop(), so receivers see STATE_CHANGED Stopped before ERROR.
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, getNowPlayingText())));
    }

    private void stop() {
        // A stop also drops any PLAY still waiting for its playlist.
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps a copy of the state so its screen can read it.
        if (playlist != null) playlist.playerState = newState;
        if (newState == PlaybackState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setContentIntent(getScreenIntent())
                    .build();
            // Foreground only while Playing. Preparing leaves the notification as it was, so
            // moving to the next track does not drop it.
            startForeground(NOTIFICATION_ID, notification);
        } else if (newState != PlaybackState.Preparing) stopForeground(true);
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    // Opens the playing playlist's screen: the screens give their playlist their class name as its id
    private PendingIntent getScreenIntent() {
        Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Hands a freshly loaded playlist to the service, which plays it if a PLAY was waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // With no running service, a loaded playlist is dropped.
        if (service == null || loaded == null) return;
        // Runs on the main thread, where the service's other state changes happen.
        service.handler.post(new Runnable() { @Override public void run() {
            // Only the playlist the last PLAY waits for is taken. A later PLAY for another id
            // replaces pendingPlaylistId, so an earlier load is ignored.
            if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(loaded);
                service.play(indexOf(loaded, service.pendingIndex, service.pendingTitle));
            }
        }});
    }

    // The index the PLAY named, or the track with its title if the loaded order differs
    private static int indexOf(Playlist loaded, int index, String title) {
        AudioItem item = loaded.getItem(index);
        // Example: index 3 whose title matches returns 3. Otherwise the first track with that
        // title is used. With no match, 3 is kept.
        if (title == null || item != null && title.equals(item.title)) return index;
        for (int i = 0; i < loaded.size(); i++) {
            if (title.equals(loaded.getItem(i).title)) return i;
        }
        return index;
    }

    /** Releases a stopped service's playlist once its manager has replaced it by its expansion. */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service == null) return;
        service.handler.post(new Runnable() { @Override public void run() {
            // Released only if the old object is still held and nothing is playing.
            if (service.playlist == old && service.isStopped()) service.playlist = null;
        }});
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoplay on, a stopped service starts the current track, or track 0 if none is
        // current.
        if (playlist != null && autoPlay && isStopped()) playTrack(Math.max(playlist.getCurrentIndex(), 0));
    }

    /** When on, a playlist handed over to a stopped service starts by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The current track's title, or its uri when it has none. */
    public String getNowPlayingText() {
        if (currentItem == null) return "";
        // An empty title falls back to the uri too.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void seekTo(int position) {
        // Ignored while Preparing or Stopped, when no prepared player exists.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /** The position in ms, or -1 when no track is under way. */
    public int getPosition() {
        // Also -1 while Preparing, before the player is ready.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when it is not known. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True when the track in hand comes from the network rather than from the app. */
    public boolean isStreaming() {
        return hasTrack() && !currentItem.isAsset();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
