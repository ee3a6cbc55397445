/*
 * Runs as both a started and a bound Android service that keeps an in-memory audio cache map,
 * keyed by source URI, and stores that map in named files. Start intents and public methods lead
 * to save, load, merge, download or delete work. That work is handed to helper services
 * (AudioCacheSaver, AudioCacheLoader, FileDownloader, AudioCacheUpdater) by intent. Their results
 * come back as local broadcasts, which four inner receivers use to update the map and re-announce
 * as AudioCache broadcasts. Shared state ties this together: currentFile, the loadingFile and
 * savingFile guards, the activeDownloads count that keeps the service in the foreground, the
 * change and save timestamps that decide when to save, and a static registry of maps by file name.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements MetadataLoader so that clients bound through ServiceBinder can query and change cache
 * items. Each such call goes to whatever map is current in cache, with a fixed fallback when cache
 * is null.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * Set in onCreate and used to post download progress under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates edit one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys whose download result should release one unit of activeDownloads. It is null while
     * empty, because removeQueued drops the set and markQueued recreates it.
     */
    private Set<String> queuedFiles;

    /**
     * Number of open download requests. Each increment in enqueueDownload is balanced by one
     * finishDownload call, and the service stays in the foreground while the count is above zero.
     */
    private int activeDownloads;

    /**
     * Compared by needsSave: the map is dirty when the last change is newer than the last
     * confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Names of the file whose load or save is in flight, or "" when none. A repeat request for the
     * same name is ignored, and receivers act only on results that match these names.
     */
    private String loadingFile;
    private String savingFile;

    /**
     * Name of the map file the in-memory cache belongs to. An empty value means no file has been
     * chosen yet, which changeFile treats as a case for merging.
     */
    private String currentFile = "";
    /**
     * When non-empty, it names a file to load once the running save ends. Each saver receiver
     * branch starts that load and then clears this field.
     */
    private String pendingFile = "";


    /**
     * Optional outside listener; statusListener forwards every state change to it when it is set.
     */
    private MetadataLoader.CacheStatusListener listener;
    /**
     * Turns the map's file-delete results into broadcasts: DELETED on success, or ERROR with a
     * formatted message on failure.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance. onCreate replaces it only if it is null or the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every send and every receiver registration goes through this manager, so these broadcasts
     * stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Static so that the static registerMap and getMap calls can reach it without an instance. It
     * is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the register calls below, because each of them registers through it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and "audio_cache" must match the channel
        // id that getNotificationBuilder uses. The settings (low importance, hidden on the lock
        // screen, no badge, lights or vibration) keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }

        // Without this hook, item state changes would neither mark the map dirty nor be broadcast.
        cache.statusListener = statusListener;

        // Each register method does nothing if its receiver already exists. The saver and loader
        // versions also reset savingFile and loadingFile to "".
        registerDownloaderReceiver();
        registerSaverReceiver();
        registerLoaderReceiver();
        registerUpdaterReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM only start the service or keep it running; they do no other work.
        if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, the name stays null
            // or empty and startSave ignores it.
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, a change at time 1000 after a save at 900 triggers a save,
            // while a change at 900 after a save at 1000 does not.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || needsSave()) {
                saveFile(file);
            }
        } else if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            startLoad(file);
        } else if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(
                    intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI"),
                    intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.jalnerex.LaguCintaBikinBaper.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the process, it does not restart the service to
        // deliver a null intent.
        return android.app.Service.START_NOT_STICKY;
    }

    /**
     * Called from finishDownload and onDestroy. It writes the current map to currentFile only when
     * a change is newer than the last save.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    private void saveFile(String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save of that same file is already
     * running. The map is registered under the name, and only the name is sent to the saver.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFile)) {
                Intent saveMapIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, cache);
                saveMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
                // Set before the saver starts so that later requests for this file are dropped
                // until the saver receiver clears the field on SAVED, CANCELLED or ERROR.
                savingFile = fileName;
                // ContextCompat calls startForegroundService on API 26 and up, and plain
                // startService below that.
                ContextCompat.startForegroundService(this, saveMapIntent);
            }
        }
    }

    /**
     * The loader's LOADED result (without the merge flag) is applied only if fileName is still
     * currentFile when it arrives.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loadMapIntent = new Intent(this, AudioCacheLoader.class);
            loadMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadMapIntent);
            // Clears pendingFile because its load has now begun.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * An empty name is ignored. A null cache removes the name's entry, and any other map replaces
     * it.
     */
    public static void registerMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Expects a non-null name. It skips names that preferences mark as "notfound_" + name, and it
     * skips the current file. For example, loadAndMerge("old") with currentFile "new" starts the
     * loader with MERGE_AND_DELETE. A LOADED reply then calls mergeAndDelete, while a
     * FILE_NOT_FOUND reply sets the flag so that later calls skip "old".
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!fileNotFound && !fileName.equals(currentFile)) {
                Intent loadMapIntent = new Intent(this, AudioCacheLoader.class);
                loadMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
                loadMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.MERGE_AND_DELETE", true);
                startService(loadMapIntent);
            }
        }
    }

    /**
     * If no map is registered for fileName, a fresh empty map is registered and a load starts. The
     * LOADED broadcast then calls this method again, and it adopts the map registered under the
     * name at that time. With merge set, the current in-memory map is merged into the found map
     * before the found map replaces it.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = getMap(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = statusListener;
            registerMap(fileName, this.cache);
            startLoad(fileName);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFile = fileName;
    }

    /**
     * Expects a non-null name. Choosing the current file does nothing. If no file was chosen yet,
     * the new file is adopted with merge, so entries gathered before then carry over. Otherwise,
     * for example with currentFile "a" and changeFile("b"), map "a" is registered and saved under
     * "a" first, and "b" is adopted without merge.
     */
    public final void changeFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerMap(currentFile, cache);
                saveFile(currentFile);
            }
            setCurrentFile(fileName, false);
        }
    }

    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set lazily because removeQueued resets it to null when it empties.
     */
    private void markQueued(String key) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(key);
    }

    final boolean isQueued(String key) {
        return queuedFiles != null && key != null && queuedFiles.contains(key);
    }

    /**
     * Plain request with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * The notification is ongoing and alerts only once, so repeated progress updates do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already queued, already cached with its file on disk, or a
     * download was started. Returns false when the map is null, the key is empty, or caching is
     * disabled.
     */
    public final boolean enqueueDownload(
            String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(key)) {
            return true;
        }
        final int mediaNotificationId = R.id.audio_download_notification;

        NotificationCompat.Builder builder = getNotificationBuilder();

        final Notification n = builder.setContentText("").build();
        // The counter is raised and the service put in the foreground before validation, so each
        // early return below calls finishDownload to keep the count balanced.
        ++activeDownloads;
        startForeground(mediaNotificationId, n);

        if (cache == null || key == null || key.length() == 0) {
            finishDownload();
            return false;
        }

        // A cached entry whose file has gone missing falls through to a fresh download. When the
        // file exists, the item becomes READY and ALREADY_IN_CACHE is broadcast instead.
        if (!overwrite && cache.isCached(key)) {
            String toPath = cache.getPath(key);
            File f = new File(toPath);
            if (f.exists()) {
                cache.setState(key, CacheItem.CacheState.READY);
                Intent i = new Intent();
                i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", key);
                i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH", toPath);
                broadcaster.sendBroadcast(i);
                finishDownload();
                return true;
            }
        }
        // Checked after the cached case, so an existing file is still reported even while caching
        // is disabled.
        if (!CacheSettings.isCacheEnabled()) {
            finishDownload();
            return false;
        }

        // Setting the state goes through statusListener, which marks the map dirty and broadcasts
        // STATUS_CHANGE.
        cache.setState(key, CacheItem.CacheState.QUEUED);

        File audioCacheDir = new File(cache.getDirectory());
        // Creates any missing parent folders; the boolean result is not checked.
        audioCacheDir.mkdirs();


        // The target path is stored on the item before the downloader starts, so the entry already
        // points at the file being written.
        String toPath = cache.createPath(key);
        cache.setPath(key, toPath);

        Intent downloadService = new Intent(this, FileDownloader.class);
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", key);
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH", cache.getPath(key));
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.ACCEPT_HEADER", "audio/*");
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", autoplay);
        // Tags the request with the current map file. If the current file changes before the
        // result arrives, the receiver sees it as not current and records it through
        // AudioCacheUpdater in that file.
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloadService.putStringArrayListExtra(
                "com.jalnerex.LaguCintaBikinBaper.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadService);

        // The counter raised above stays raised until a DOWNLOADED, CANCELLED or ERROR result for
        // this key calls finishDownload.
        markQueued(key);

        return true;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items by sending CANCEL to FileDownloader. The counter is
     * released later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadService = new Intent("com.jalnerex.LaguCintaBikinBaper.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", key);
                downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TIMESTAMP", System.currentTimeMillis());
                downloadService.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadService);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the key is cached, even if the path is empty or
     * the async delete later fails. When the file is already gone, the item is reset at once with
     * no broadcast.
     */
    public final boolean deleteCached(String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isCacheEnabled() && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // Deletion runs in FileDeleteTask. Only on success does the callback mark
                        // the item uncached and READY and broadcast DELETED; a failure broadcasts
                        // an error message.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public void onDeleted(boolean succeeded) {
                                if (succeeded) {
                                    cache.setCached(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setCached(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * When there is no map, it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final void setFlag(String key, boolean flag) {
        if (cache != null ) {
            cache.setCached(key, flag);
        }
    }

    public final void setProgress2(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * When there is no map, it returns "" rather than null.
     */
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving after this point are not handled.
        unregisterDownloaderReceiver();
        unregisterSaverReceiver();
        unregisterLoaderReceiver();
        unregisterUpdaterReceiver();
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to stop
        // it from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Adopts a loaded cache map as the current one, then deletes its saved file
    private boolean mergeAndDelete(String oldFile) {
        // Skips empty names and the current file. It returns true only when a map is registered
        // under oldFile, which the loader reply is expected to have provided.
        if (oldFile != null && oldFile.length() > 0 && !oldFile.equals(currentFile)) {
            AudioCacheMap oldCache = getMap(oldFile);
            if (oldCache != null) {
                if (oldCache != null) {
                    oldCache.deleteListener = mapListener;
                    oldCache.statusListener = statusListener;
                    // The current map is merged into the loaded one, and the loaded map then
                    // becomes the current map under currentFile.
                    if (oldCache != cache && cache != null) {
                        oldCache.merge(cache);
                    }
                    cache = oldCache;
                    registerMap(currentFile, cache);
                }
                // Resolves the name inside the app's private files directory and deletes it
                // asynchronously, ignoring the result.
                File f = this.getFileStreamPath(oldFile);
                final String path = f.getAbsolutePath();
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean succeeded) {
                            // result is not used
                        }
                    });
                    task.execute(path);
                }
                // The flag makes later loadAndMerge calls skip this name, and the registry entry
                // is dropped.
                markNotFound(this, oldFile);
                if (oldFile != null && oldFile.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(oldFile);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Sent after a download finishes, whether through the current map or through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String k, String p) {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", k);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH", p);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.LOADED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.CANCELLED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String k, String p) {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.DELETED");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", k);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH", p);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends FILE as "" with no ERROR_MESSAGE extra, unlike broadcastErrorMessage, which carries
     * the key and a message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.ERROR");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String k, String m) {
        Intent i = new Intent();
        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.ERROR");
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE", m);
        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILE", k);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The saver receiver listens for SAVED, CANCELLED and ERROR from AudioCacheSaver.
     */
    private void registerSaverReceiver() {
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, f);
                savingFile = "";
            }
        }
    }

    private void unregisterSaverReceiver() {
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
    }

    /**
     * The loader receiver listens for LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from
     * AudioCacheLoader.
     */
    private void registerLoaderReceiver() {
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, f);
                loadingFile = "";
            }
        }
    }

    private void unregisterLoaderReceiver() {
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
    }

    /**
     * The updater receiver listens for SAVED, CANCELLED and ERROR from AudioCacheUpdater.
     */
    private void registerUpdaterReceiver() {
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, f);
            }
        }
    }

    private void unregisterUpdaterReceiver() {
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
    }

    /**
     * The downloader receiver listens for the five FileDownloader result actions.
     */
    private void registerDownloaderReceiver() {
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, f);
            }
        }
    }

    private void unregisterDownloaderReceiver() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
    }

    /**
     * Drops the set once it empties, so isQueued reports false and markQueued creates a new set
     * when needed.
     */
    private void removeQueued(String key) {
        if (queuedFiles != null) {
            queuedFiles.remove(key);
            if (queuedFiles.isEmpty()) {
                queuedFiles = null;
            }
        }
    }

    /**
     * The count is clamped at zero. When it reaches zero, a dirty map is saved and the foreground
     * notification is removed. For example, with two downloads the count is 2: the first result
     * brings it to 1 and the service stays in the foreground, and the second brings it to 0.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Records a finished download in a cache file that is not the current one
    private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent i) {
        // Does nothing unless the map file name, the URI and the path are all non-empty.
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent saveMapIntent = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (i != null) {
                        // Copies every extra from the downloader's broadcast. The updater receiver
                        // later reads AUTOPLAY and AUTOPLAY_INTENT from the SAVED broadcast.
                        saveMapIntent.putExtras(i.getExtras());
                    }
                    saveMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    saveMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.KEY", fromUri);
                    saveMapIntent.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, saveMapIntent);
                }
            }
        }
    }

    /**
     * The current map handles a result when the request was tagged with currentFile or when the
     * map already has an entry for the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String aCacheFileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while currentFile is "a", and then changeFile("b") runs.
            // Its DOWNLOADED broadcast carries "a", so forCurrent is false. The "b" map is updated
            // only if it has the key, while AudioCacheUpdater records the result in "a".
            final boolean forCurrent = aCacheFileName != null && aCacheFileName.equals(currentFile);
            if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String k = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI");
                if (k != null && k.length() > 0) {
                    if (forCurrent || cache.hasEntry(k)) {
                        String toPath = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH");
                        cache.setState(k, CacheItem.CacheState.DOWNLOADING);
                        // Puts the key in the queued set so that its final result calls
                        // finishDownload.
                        markQueued(k);
                        Intent i = new Intent();
                        i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI", k);
                        i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String k = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI");
                if (k != null && k.length() > 0) {
                    boolean queued = false;
                    if (forCurrent || cache.hasEntry(k)) {
                        final String toPath = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH");
                        cache.setCached(k, true);
                        cache.setState(k, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is fired after the item is marked cached; a
                        // CanceledException for a target that has gone away is ignored.
                        if (intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // ignored
                                }
                            }
                        }
                        // Read before removeQueued clears the key, so the counter drops only for
                        // queued or current-file requests.
                        queued = forCurrent || isQueued(k);
                        removeQueued(k);
                        broadcastDownloaded(k, toPath);
                        if (queued) {
                            finishDownload();
                        }
                    }
                    // Results for another file always go to the updater, even when the current map
                    // was also updated above.
                    if (!forCurrent) {
                        String toPath = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH");
                        startUpdater(aCacheFileName, k, toPath, intent);
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String k = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI");
                if (k != null && k.length() > 0) {
                    if (forCurrent || cache.hasEntry(k)) {
                        // The notification uses the same id as startForeground, so it replaces the
                        // foreground notification. For example, 1,250,000 of 5,000,000 bytes shows
                        // a quarter-full bar, with both values cast to int.
                        final long progressBytes =
                                intent.getLongExtra("com.jalnerex.LaguCintaBikinBaper.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                                intent.getLongExtra("com.jalnerex.LaguCintaBikinBaper.extra.TOTAL_BYTES", 0);

                        final String p = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.TO_PATH");
                        final String displayPath;
                        if (p != null) {
                            displayPath = baseName(p);
                        } else {
                            displayPath = "";
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();

                        final Notification n = builder.setContentText(displayPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String k = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI");
                if (k != null && k.length() > 0) {
                    if (forCurrent || cache.hasEntry(k)) {
                        // Cancels and errors release the counter only for current-file or queued
                        // requests, matching the DOWNLOADED branch.
                        cache.setState(k, CacheItem.CacheState.CANCELLED);
                        boolean queued = forCurrent || isQueued(k);
                        if (queued) {
                            removeQueued(k);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.ERROR".equals(action)) {
                String k = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FROM_URI");
                if (k != null && k.length() > 0) {
                    if (forCurrent || cache.hasEntry(k)) {
                        cache.setState(k, CacheItem.CacheState.ERROR);
                        String m = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.ERROR_MESSAGE");
                        // An empty message leads to broadcastError. A non-empty message is sent in
                        // the FILE extra of a new ERROR broadcast.
                        if (m == null || m.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.ERROR");
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILE", m);
                            broadcaster.sendBroadcast(i);
                        }
                        boolean queued = forCurrent || isQueued(k);
                        if (queued) {
                            removeQueued(k);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeAndDelete. A plain LOADED is applied only if the
     * file is still current; otherwise it is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(fileName)) {
                            // Marks the merged map as changed, so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFile)) {
                        setCurrentFile(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                // Cancellations for any file other than the load in flight are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                // For merge requests, the missing file is only recorded in preferences; for a
                // normal load, an error is broadcast if it was the load in flight.
                if (intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, in which the KEY extra holds the source URI. SAVED fires
     * autoplay when requested and always broadcasts DOWNLOADED, but it calls finishDownload only
     * when the key was queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    String toPath = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.PATH");
                    if (intent.getBooleanExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.jalnerex.LaguCintaBikinBaper.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // ignored
                            }
                        }
                    }
                    if (isQueued(fileName)) {
                        removeQueued(fileName);
                        broadcastDownloaded(fileName, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fileName, toPath);
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isQueued(fileName)) {
                    removeQueued(fileName);
                    finishDownload();
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.KEY");
                if (fileName != null && fileName.length() > 0 && isQueued(fileName)) {
                    removeQueued(fileName);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile. All three outcomes clear savingFile and then start the
     * pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Recording the save time makes needsSave false until the next state change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.SAVED");
                    i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(i);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' if there is no '/'. For example,
     * "/a/b/song.mp3" gives "song.mp3", and a name without separators is returned unchanged.
     */
    private static String baseName(String f) {
        if (f == null) {
            return "";
        }
        int p = f.lastIndexOf('/');
        if (p < 0) {
            p = f.lastIndexOf('\\');
        }
        if (p >= 0) {
            return f.substring(p + 1);
        }
        return f;
    }

    // Marks the cache as changed and announces the new item state
    private MetadataLoader.CacheStatusListener statusListener = new MetadataLoader.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // The state is sent by its enum name, and the key goes in the FILE extra.
            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.STATUS", state.name());
            i.putExtra("com.jalnerex.LaguCintaBikinBaper.extra.FILE", key);
            broadcaster.sendBroadcast(i);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

}
