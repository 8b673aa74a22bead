/*
 * Keeps per-uri cache state in an access-ordered LinkedHashMap. Any setter on an unknown key
 * creates the entry and trims the map back to capacity, while getters on null or unknown keys
 * return defaults and create nothing. writeTo and readFrom store the map in a versioned binary
 * form, and merge copies another map in. Status changes go to statusListener outside the lock;
 * removed entries that had a file go to removalListener.
 */
package com.dormeren.ansheedmp3;

import android.os.Environment;

import com.dormeren.ansheedmp3.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: uri -> state, downloaded flag, file path and play position, least recently used
 * first. An entry pushed out past the capacity takes its file with it.
 */
public class AudioCacheMap {

    /** Told when an entry pushed out of the map has had its file deleted. */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean success);
    }

    /**
     * With capacity 0 a setter's new entry is trimmed at once, so this map stays empty whatever is
     * written to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * writeTo writes this first, and readFrom rejects any other value with an IOException.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Public and not synchronised; setStatus reads it once into a local before calling it.
     */
    public CacheSource.CacheStatusListener statusListener;
    public EntryRemovalListener removalListener;

    private final int capacity;
    private final LinkedHashMap<String, Entry> entries;

    /**
     * These defaults (NONE, not cached, empty path, progress 0) are the values getStatus, isCached
     * and getProgress report for absent keys.
     */
    private static final class Entry {
        CacheState state = CacheState.NONE;
        boolean cached;
        String path = "";
        int progress;
    }

    public AudioCacheMap(int capacity, EntryRemovalListener listener) {
        this.capacity = capacity;
        this.removalListener = listener;
        // The true argument selects access order: every get or put moves the key to the end, so
        // the first key in iteration is the least recently used, and the getters below reorder the
        // map too.
        this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    }

    /**
     * Callers hold the lock. A new entry can push out the eldest at once; with capacity 0 it is
     * the new entry itself that goes, so the caller then writes into a detached Entry.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
            trim();
        }
        return entry;
    }

    /** Drops the least recently used entries past the capacity, deleting their files. */
    private void trim() {
        // Example: capacity 2 holding a and b, then c is added; size 3 exceeds 2, so a, the
        // eldest, is removed and its file deleted if its path is non-empty.
        while (entries.size() > capacity) {
            Map.Entry<String, Entry> eldest = entries.entrySet().iterator().next();
            entries.remove(eldest.getKey());
            String path = eldest.getValue().path;
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as a successful removal.
                boolean success = !file.exists() || file.delete();
                if (removalListener != null) {
                    removalListener.onEntryRemoved(eldest.getKey(), path, success);
                }
            }
        }
    }

    public synchronized boolean containsKey(String key) {
        // containsKey is not an access, so unlike the getters it leaves the order unchanged.
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        if (entry == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.state = entry.state;
        // The downloaded flag travels as CacheItem.locked.
        item.locked = entry.cached;
        item.fileName = entry.path;
        return item;
    }

    public synchronized int getProgress(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null) {
            entry(key).progress = progress;
        }
    }

    /**
     * Two separately locked calls, so another thread may act between them; only the status half
     * notifies the listener.
     */
    public void setProgressAndStatus(String key, int progress, CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheState getStatus(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.state : CacheState.NONE;
    }

    public void setStatus(String key, CacheState status) {
        if (key == null || status == null) {
            return;
        }
        // Only the map update is locked; the listener is called after the lock is released.
        synchronized (this) {
            entry(key).state = status;
        }
        CacheSource.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null && entry.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        if (key != null) {
            entry(key).cached = cached;
        }
    }

    /** The file of a cached uri; given a file path instead (as CacheItem.fileName), that path. */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        Entry entry = entries.get(key);
        if (entry != null) {
            return entry.path;
        }
        if (key.contains("://")) {
            return "";
        }
        return key;
    }

    public synchronized void setFilePath(String key, String path) {
        if (key != null) {
            entry(key).path = (path != null ? path : "");
        }
    }

    /** Where a download of the uri is written until it is complete. */
    public String getTempFilePath(String key) {
        return toTempPath(getFilePath(key));
    }

    static String toTempPath(String path) {
        // No path gives no temp path, so callers get "" rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dormeren.ansheedmp3/cache/audio").getPath();
    }

    /** A path in the cache directory, named after the uri, that no other entry uses. */
    public synchronized String createFilePath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String base = Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
        String path = new File(getDirectory(), base).getPath();
        // A path held by another uri is retried as 1_base, 2_base and so on; the uri's own current
        // path does not count as taken.
        for (int n = 1; isPathTaken(uri, path); n++) {
            path = new File(getDirectory(), n + "_" + base).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String uri, String path) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (!e.getKey().equals(uri) && e.getValue().path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void merge(AudioCacheMap other) {
        // The other map is copied out under its own lock and written in under this one, so the two
        // locks are never held together.
        List<Map.Entry<String, Entry>> copy;
        synchronized (other) {
            copy = new ArrayList<Map.Entry<String, Entry>>(other.entries.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copy) {
                // Fresh Entry objects keep the maps from sharing state. Trimming after each put
                // means that when more entries arrive than fit, only the last ones survive and
                // displaced files are deleted; no status listener is called.
                Entry entry = new Entry();
                entry.state = e.getValue().state;
                entry.cached = e.getValue().cached;
                entry.path = e.getValue().path;
                entry.progress = e.getValue().progress;
                entries.put(e.getKey(), entry);
                trim();
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        // Entries are written eldest first, so readFrom's puts rebuild the same access order.
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().state.name());
            out.writeBoolean(e.getValue().cached);
            out.writeUTF(e.getValue().path);
            out.writeInt(e.getValue().progress);
        }
        out.flush();
    }

    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        // Entries are added to what the map already holds, and a key already present is replaced
        // and moved to newest. A status name that is not a CacheState constant becomes an
        // IOException, and entries read before a failure stay in the map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            Entry entry = new Entry();
            try {
                entry.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            entry.cached = in.readBoolean();
            entry.path = in.readUTF();
            entry.progress = in.readInt();
            entries.put(key, entry);
            trim();
        }
    }
}
