package renlevo.dutacristian;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: entries keyed by track URI, oldest first, whose files live in the cache
 * directory. Every method may be called from any thread.
 *
 * <p>A setter creates the entry for a new key. When that takes the map past its capacity, the
 * oldest entry is dropped and its file deleted, and entryListener is told. Every change of an
 * entry's status, value or cached flag is reported to statusListener after the map's lock is
 * released.
 *
 * <p>The saved form (write/read) is UTF-8 text, one entry a line, oldest first:
 * key TAB filePath TAB cached TAB state TAB value.
 */
public class AudioCacheMap {

    /** Told when the map itself deleted an entry's file (capacity eviction). */
    public interface EntryListener {
        void onEntryDeleted(String key, String path, boolean success);
    }

    /** A shared map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The cache directory of every map; AudioCacheService sets it when it is created. */
    private static volatile String directory = "";

    public volatile CacheSession.StatusListener statusListener;
    public volatile EntryListener entryListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, EntryListener entryListener)
    {
        this.capacity = capacity;
        this.entryListener = entryListener;
    }

    static void setDirectory(String path)
    {
        directory = path;
    }

    public String getDirectory()
    {
        return directory;
    }

    /** Copies every entry of other into this map; where both have a key, other's entry wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                items.remove(e.getKey());
                items.put(e.getKey(), e.getValue());
                evictOverCapacity();
            }
        }
    }

    public void setValue(String key, int value)
    {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.value == value) {
                return;
            }
            item.value = value;
            state = item.state;
        }
        changed(key, state);
    }

    public void setValueWithStatus(String key, int value, CacheItem.CacheState status)
    {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.value == value && item.state == status) {
                return;
            }
            item.value = value;
            item.state = status;
        }
        changed(key, status);
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        changed(key, status);
    }

    /** Sets the cached flag: true once the key's file is complete in the cache directory. */
    public void setFlag(String key, boolean cached)
    {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(key);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
            state = item.state;
        }
        changed(key, state);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** True when the map has an entry for the key, whatever its status. */
    public synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    /** The absolute path of the key's file in the cache directory, whether or not it exists. */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return new File(directory, item != null ? item.filePath : fileNameFor(key)).getPath();
    }

    /** The path a download of the key writes to until it is complete. */
    public synchronized String getTempPath(String key)
    {
        CacheItem item = items.get(key);
        if (item != null && item.tempPath != null) {
            return item.tempPath;
        }
        return getFilePath(key) + FileDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String path)
    {
        entry(key).tempPath = path;
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the key's entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The last segment of the key's URI, decoded, as a name to show for the track. */
    public String getDisplayName(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : key;
    }

    /** Writes the saved form of the map. */
    synchronized void write(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            writer.write(e.getKey() + "\t" + item.filePath + "\t" + item.cached + "\t"
                         + item.state.name() + "\t" + item.value + "\n");
        }
        writer.flush();
    }

    /** Reads a map from its saved form; a line that is not an entry is an IOException. */
    static AudioCacheMap read(InputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Not a cache entry: " + line);
            }
            CacheItem item = CacheItem.empty();
            item.filePath = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            try {
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.value = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache entry: " + line, e);
            }
            map.items.put(fields[0], item);
        }
        return map;
    }

    /** The caller holds the lock. Creates the entry for a new key, evicting the oldest if full. */
    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.filePath = fileNameFor(key);
            items.put(key, item);
            evictOverCapacity();
        }
        return item;
    }

    /** The caller holds the lock. entryListener only sends broadcasts, so it may run under it. */
    private void evictOverCapacity()
    {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> e = oldest.next();
            oldest.remove();
            File file = new File(directory, e.getValue().filePath);
            if (file.isFile()) {
                boolean success = file.delete();
                EntryListener listener = entryListener;
                if (listener != null) {
                    listener.onEntryDeleted(e.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private void changed(String key, CacheItem.CacheState state)
    {
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * A file name for the key: the hash of the whole URI, so that two tracks of the same name do
     * not share a file, then the URI's last segment (at most 64 characters, safe characters only).
     */
    private static String fileNameFor(String key)
    {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return String.format("%08x_%s", key.hashCode(), name);
    }
}
