package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the map registered under FILENAME (AudioCacheService.registerMap)
 * to that file of the app's files, and answers SAVED, CANCELLED (no map is registered) or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.jalnerex.LaguCintaBikinBaper.extra.";
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the cache's foreground writers, on the channel AudioCacheService makes
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    // Started with startForegroundService, so each start goes to the foreground at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // A null map means nothing is registered under this name; the answer is then CANCELLED and
        // no file is written.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // Only an IOException turns into ERROR; the file keeps the name the map was
                // registered under.
                AudioCacheMap.save(getFileStreamPath(fileName), map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result is the last segment of the action, so receivers listen for
        // ...broadcast.SAVED, CANCELLED or ERROR.
        Intent reply = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a receiver can tell which cache file the answer is for.
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
