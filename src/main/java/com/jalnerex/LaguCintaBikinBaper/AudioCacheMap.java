package com.jalnerex.LaguCintaBikinBaper;

import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's record: source URI (the key) -> CacheItem. State changes are told to statusListener;
 * a stored file that a merge drops is deleted and reported to deleteListener. The map is shared
 * between AudioCacheService and its loader, saver and updater threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /**
     * One shared instance with no delete listener, so entries written into it are seen by every
     * holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MetadataLoader.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;

    /**
     * Insertion order is kept, so save writes entries in the order their keys first appeared.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cached tracks live in the app's cache directory, which Android hands to each app process
     * as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A new file for the key in the cache directory, named after the URI's last segment
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash prefix separates URIs with the same last segment; toHexString writes negative
        // hashes without a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null. An unknown key gives CacheItem.empty(), which is not stored in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds an entry on first use. Callers hold the lock or own a map no other thread sees yet, as
     * load does.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The listener is called outside the lock and only on a real change, so setting the same
        // state twice notifies once.
        MetadataLoader.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    /**
     * The stored path of a key; any other name, such as an item's fileName, is taken as a file in
     * the cache directory unless it is already a full path.
     */
    public synchronized String getPath(String name) {
        CacheItem item = items.get(name);
        if (item != null) {
            return item.fileName;
        }
        File file = new File(name);
        return file.isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Folds other's entries into this map. On a key both hold, other's entry wins unless only this
     * one is cached; a cached file that only the losing entry names is deleted.
     */
    public void merge(AudioCacheMap other) {
        // other is copied under its own lock, which is released before this one is taken, so no
        // thread holds both maps' locks at once.
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                final String key = e.getKey();
                CacheItem theirs = e.getValue();
                CacheItem mine = items.get(key);
                CacheItem lost = theirs;
                // Theirs replaces mine unless mine is cached and theirs is not. For example, with
                // both cached, theirs wins and mine becomes the loser.
                if (mine == null || theirs.cached || !mine.cached) {
                    items.put(key, theirs);
                    lost = mine;
                }
                // Nothing is deleted when the key was new, the loser was not cached, its file is
                // gone, or the winner names the same file.
                if (lost != null && lost.cached && !lost.fileName.equals(items.get(key).fileName)
                        && new File(lost.fileName).exists()) {
                    // lost is reassigned above, so the callback captures this final copy instead.
                    final String path = lost.fileName;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean succeeded) {
                            FileDeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(key, path, succeeded);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    // Reads a map that save wrote
    public static synchronized AudioCacheMap load(File file) throws IOException {
        // load and save are static synchronized, so they exclude each other across all maps.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new AtomicFile(file).openRead())) {
            // Each entry holds key, fileName, state name, cached flag and progress, in save's
            // order. A count of zero or less gives an empty map.
            for (int n = in.readInt(); n > 0; --n) {
                // A key repeated in the file reuses its entry, so the later record wins.
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException, which is rethrown below
                // as IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }

    // Writes the map whole, so a crash leaves the previous file in place
    public static synchronized void save(File file, AudioCacheMap map) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            // Held while writing, so the count always matches the entries that follow.
            synchronized (map) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.cached);
                    out.writeInt(item.progress);
                }
            }
            out.flush();
            // The old file is replaced only here; failWrite below drops a partial write and keeps
            // the old file.
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
