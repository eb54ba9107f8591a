package com.dranelix.LaguRepublikOffline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: url to CacheItem, in access order, holding at most capacity items. When an
 * item is dropped for room, its downloaded file is deleted. Saved and loaded as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String from, String path, boolean success);
    }

    /** A map of capacity 0, which keeps nothing: stands for "no cache open". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The app's folder on external storage, as Context.getExternalFilesDir("audio_cache") names it. */
    private static final String DIRECTORY = "Android/data/com.dranelix.LaguRepublikOffline/files/audio_cache";
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Volatile because any thread may set these. Each use reads the field once into a local.
     */
    public volatile StateListener stateListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true argument selects access order: each get or put moves the entry to the end, so
        // the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert. With capacity 3, adding a fourth url drops the least
                // recently used one.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only a cached item has a file to delete. The entry is dropped either way.
                if (eldest.getValue().cached) {
                    String path = getFilePath(eldest.getKey());
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean success = file.delete() || !file.exists();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        // In access order, get() also marks the url as recently used. containsKey() does not.
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.State.NONE;
    }

    public void setState(String url, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = (item.state != state);
            item.state = state;
        }
        // The listener is called outside the lock, and only when the state changed.
        if (changed) {
            notifyStateChanged(url, state);
        }
    }

    /** Sets whether the url's file is downloaded; a change is reported with the item's state. */
    public void setFlagged(String url, boolean cached) {
        boolean changed;
        CacheItem.State state;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = (item.cached != cached);
            item.cached = cached;
            state = item.state;
        }
        if (changed) {
            notifyStateChanged(url, state);
        }
    }

    public synchronized boolean hasCachedFile(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /** Sets the byte total of a tracked item; an untracked url is left untracked. */
    public synchronized void setTotalBytes(String url, int totalBytes) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.totalBytes = totalBytes;
        }
    }

    public void setProgressState(String url, int totalBytes, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = (item.state != state);
            item.totalBytes = totalBytes;
            item.state = state;
        }
        if (changed) {
            notifyStateChanged(url, state);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * The path in the cache directory of a url's file, or of a file name as CacheItem.fileName
     * holds it (a name has no '/' or ':').
     */
    public String getFilePath(String urlOrFileName) {
        // Output of toFileName never contains '/' or ':', so a name it produced is used as it
        // stands.
        boolean isUrl = urlOrFileName.indexOf('/') >= 0 || urlOrFileName.indexOf(':') >= 0;
        return getDirectory() + "/" + (isUrl ? toFileName(urlOrFileName) : urlOrFileName);
    }

    public String createTempPath(String url) {
        // E.g. the final path plus ".part"; the temp file sits beside the final one.
        return getFilePath(url) + ".part";
    }

    public synchronized void setTempPath(String url, String path) {
        obtain(url).tempPath = path;
    }

    public synchronized String getTempFilePath(String url) {
        CacheItem item = items.get(url);
        // An empty string, never null, when no temp path is known.
        return (item != null && item.tempPath != null) ? item.tempPath : "";
    }

    /**
     * Adds the other map's items that this one lacks. For a url both hold, the other's item wins
     * when only it is cached, or when this one's is neither cached nor in any state.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this one is locked, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || (!mine.cached && (theirs.cached || mine.state == CacheItem.State.NONE))) {
                    // Copied so the two maps never share a CacheItem. This put may drop this map's
                    // eldest item and delete its file.
                    put(entry.getKey(), copy(theirs));
                }
            }
        }
    }

    /** Writes the items, eldest first, as UTF-8 JSON: {"items": [{"url", "cached", "state", "fileName", "totalBytes"}]}. */
    public void save(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // entries() is a snapshot of copies, so the JSON is built and written outside the
            // lock.
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("url", entry.getKey());
                object.put("cached", item.cached);
                object.put("state", item.state.name());
                object.put("fileName", item.fileName);
                object.put("totalBytes", item.totalBytes);
                array.put(object);
            }
            // A JSONException is rethrown as IOException, so callers handle a single exception
            // type.
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.toString());
        }
    }

    /** Adds the items written by save. */
    public void load(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The whole stream is read into memory before parsing.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.cached = object.getBoolean("cached");
                    // An unknown state name throws IllegalArgumentException, reported as
                    // IOException. Items read before it stay added.
                    item.state = CacheItem.State.valueOf(object.getString("state"));
                    // A missing fileName stays null; a missing totalBytes becomes 0.
                    item.fileName = object.optString("fileName", null);
                    item.totalBytes = object.optInt("totalBytes");
                    put(object.getString("url"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.toString());
        }
    }

    /** The url's item, created when missing; with capacity 0 a new item that is not kept. */
    private CacheItem obtain(String url) {
        // The caller must hold this map's lock; every caller does.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            item.fileName = toFileName(url);
            put(url, item);
        }
        return item;
    }

    private void put(String url, CacheItem item) {
        // With capacity 0 nothing is kept, so EMPTY stays empty.
        if (capacity > 0) {
            items.put(url, item);
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Copies, so callers read without the lock and cannot change the map's own items.
            entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    private void notifyStateChanged(String url, CacheItem.State state) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(url, state);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.cached = item.cached;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.totalBytes = item.totalBytes;
        copy.tempPath = item.tempPath;
        return copy;
    }

    /**
     * A file name for a url: the hex hash of the whole url, "_", and the url's last path segment
     * (without query) with every character other than letters, digits, '.', '-' and '_' made '_',
     * kept to its last 64 characters.
     */
    static String toFileName(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        // A url ending in '/' gives an empty name, and the result then ends in "_".
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > MAX_NAME_LENGTH) {
            // The tail is kept so that the extension survives.
            name = name.substring(name.length() - MAX_NAME_LENGTH);
        }
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }
}
