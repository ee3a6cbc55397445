package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that records a finished download (KEY stored at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: the map registered for it, else the file
 * itself, is updated and written. It answers SAVED with KEY, PATH and the AUTOPLAY and
 * AUTOPLAY_INTENT extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.jalnerex.LaguCintaBikinBaper.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // With no registered map, the file on disk is read. If no file exists yet a new
                // map is started, so the first finished download creates the file.
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Path, cached flag and DOWNLOADED are all set before the one save, so the written
            // entry is never half updated.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheMap.save(file, map);
            // The autoplay extras are passed on only with SAVED; an ERROR reply carries KEY alone.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            // The same intent is reused, so changing its action keeps the category and KEY added
            // below.
            reply.setAction("com.jalnerex.LaguCintaBikinBaper.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
