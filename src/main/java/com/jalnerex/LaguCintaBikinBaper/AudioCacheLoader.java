package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into an AudioCacheMap on a worker thread and registers it
 * with AudioCacheService.registerMap before it answers LOADED (or FILE_NOT_FOUND, ERROR) with
 * FILENAME, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.jalnerex.LaguCintaBikinBaper.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // The name is resolved inside the app's private files directory. A name containing a path
        // separator makes getFileStreamPath throw IllegalArgumentException.
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // Only an IOException turns into ERROR, and a map is registered only when loading
            // succeeds.
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word ends the action, so each outcome is its own broadcast, such as
        // ".broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.jalnerex.LaguCintaBikinBaper.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        // Echoed unchanged to the receiver, and false when the request carried no flag.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
