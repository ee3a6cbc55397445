package com.jalnerex.LaguCintaBikinBaper;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for AudioCacheService, one file at a time on a worker
 * thread. It answers by local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * each echoing FROM_URI and AUDIO_CACHE_FILENAME. The file is written beside TO_PATH and moved
 * there only when complete, so a refused, failed or cancelled download leaves no file. The CANCEL
 * action stops a queued or running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.jalnerex.LaguCintaBikinBaper.extra.";
    private static final String BROADCAST = "com.jalnerex.LaguCintaBikinBaper.FileDownloader.broadcast.";

    // Keys queued or running, touched on the main thread only
    private final Set<String> pending = new HashSet<>();
    /**
     * Synchronized because the worker thread reads it while the main thread adds to it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so downloads run one at a time in the order they arrive.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String key = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.jalnerex.LaguCintaBikinBaper.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel is kept only for a key that is queued or running, so it cannot cancel a
            // later request for the same URI.
            if (pending.contains(key)) {
                cancelled.add(key);
            }
        } else if (key != null) {
            pending.add(key);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, key);
                    // The cleanup is posted to the main thread because pending is not
                    // synchronized. The service stops after the last key is done.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pending.remove(key);
                            // Clearing the cancel with the key keeps a later request for the same
                            // URI from starting out cancelled.
                            cancelled.remove(key);
                            if (pending.isEmpty()) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download. Queued downloads are dropped with no reply.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void download(Intent request, String key) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // The partial file sits in the same folder, so renameTo moves the finished file into place
        // in one step.
        File part = new File(target.getPath() + ".part");
        File folder = target.getAbsoluteFile().getParentFile();
        // Cancelled while queued: the request is answered without any network access.
        if (cancelled.contains(key)) {
            broadcaster.sendBroadcast(reply("CANCELLED", request));
            return;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            sendError(request, "Unable to create folder " + folder);
            return;
        }
        // An existing target counts as downloaded unless OVERWRITE is set.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(request, target);
            return;
        }
        broadcaster.sendBroadcast(reply("DOWNLOADING", request).putExtra(EXTRA + "TO_PATH", target.getPath()));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            // Connect timeout is 15 s and each read may wait 30 s; running past either throws
            // IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200, 206 included, is an error, and no partial file is written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since uptime is already past 500
            // ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // The cancel flag is checked before each read, so a cancel takes effect within one
                // read.
                while (!cancelled.contains(key) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second
                    if (SystemClock.uptimeMillis() - reported >= 500) {
                        reported = SystemClock.uptimeMillis();
                        broadcaster.sendBroadcast(reply("PROGRESS", request).putExtra(EXTRA + "TO_PATH", target.getPath())
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // On cancel the partial file is deleted and nothing appears at TO_PATH.
            if (cancelled.contains(key)) {
                part.delete();
                broadcaster.sendBroadcast(reply("CANCELLED", request));
            } else if (part.renameTo(target)) {
                sendDownloaded(request, target);
            } else {
                part.delete();
                sendError(request, "Unable to write " + target);
            }
        } catch (IOException e) {
            // Deleting a part file that was never created does no harm.
            part.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String what, Intent request) {
        Intent i = new Intent(BROADCAST + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        // Both values are echoed so AudioCacheService can match the reply to its request and its
        // cache file.
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void sendDownloaded(Intent request, File target) {
        // The autoplay extras are passed through on every DOWNLOADED, including for a file that
        // already existed.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        broadcaster.sendBroadcast(reply("DOWNLOADED", request).putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
    }

    private void sendError(Intent request, String message) {
        broadcaster.sendBroadcast(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
