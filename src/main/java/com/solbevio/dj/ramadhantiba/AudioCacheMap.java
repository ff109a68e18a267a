package com.solbevio.dj.ramadhantiba;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by remote uri. Setters add unknown uris. All cached files
 * live in one directory, the same for every map. When the map grows past its size, the oldest
 * entry is dropped and its downloaded file deleted; deleteListener hears about it.
 * All methods are safe to call from any thread.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String uri, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Serializes writes of cache files (AudioCacheSaver, AudioCacheUpdater). */
    static final Object FILE_LOCK = new Object();

    private static final int FILE_MAGIC = 0x41434d31;

    volatile AudioCacheApi.CacheStatusListener statusListener;

    volatile CacheDeleteListener deleteListener;

    private final int size;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener listener)
    {
        this.size = size;
        this.deleteListener = listener;
    }

    private CacheItem obtain(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheItemState status)
    {
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
        trim();
    }

    /**
     * Drops the oldest entries beyond size, deleting their downloaded files.
     */
    private void trim()
    {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this)
        {
            Iterator<CacheItem> it = items.values().iterator();
            while (items.size() > size && it.hasNext())
            {
                dropped.add(it.next());
                it.remove();
            }
        }
        for (CacheItem item : dropped)
        {
            if (item.pinned && item.fileName.length() > 0)
            {
                String path = getDirectory() + "/" + item.fileName;
                File file = new File(path);
                boolean result = !file.exists() || file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(item.uri, path, result);
            }
        }
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public String getFilePath(String uri)
    {
        String name = getFileName(uri);
        return (name.length() > 0) ? getDirectory() + "/" + name : "";
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The cache directory shared by all maps: "audio" in the app's cache directory.
     */
    public String getDirectory()
    {
        Context context = NetworkUtils.getAppContext();
        return (context != null) ? new File(context.getCacheDir(), "audio").getAbsolutePath() : "";
    }

    public synchronized void setDownloaded(String uri, boolean flag)
    {
        obtain(uri).pinned = flag;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        obtain(uri).progress = progress;
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemState status)
    {
        synchronized (this)
        {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = status;
        }
        notifyStatus(uri, status);
    }

    public void setStatus(String uri, CacheItem.CacheItemState status)
    {
        synchronized (this)
        {
            obtain(uri).state = status;
        }
        notifyStatus(uri, status);
    }

    public synchronized CacheItem.CacheItemState getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    /**
     * A file-system-safe name from the uri's last segment, unique among this map's other items.
     */
    public synchronized String createFileName(String uri)
    {
        String base = (uri != null) ? uri : "";
        int end = base.length();
        int query = base.indexOf('?');
        if (query >= 0)
            end = query;
        int slash = base.lastIndexOf('/', end - 1);
        base = base.substring(slash + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0 || base.startsWith("."))
            base = "audio" + base;

        String name = base;
        for (int n = 1; isNameUsed(name, uri); n++)
            name = n + "_" + base;
        return name;
    }

    private boolean isNameUsed(String name, String uri)
    {
        for (CacheItem item : items.values())
        {
            if (name.equals(item.fileName) && !item.uri.equals(uri))
                return true;
        }
        return false;
    }

    public synchronized void setFileName(String uri, String name)
    {
        obtain(uri).fileName = (name != null) ? name : "";
    }

    /**
     * Takes in the other map's items; on the same uri the other map's item wins.
     */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        List<CacheItem> copies = other.getItems();
        synchronized (this)
        {
            for (CacheItem item : copies)
                items.put(item.uri, item);
        }
        trim();
    }

    /**
     * Copies of all items, in map order.
     */
    synchronized List<CacheItem> getItems()
    {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values())
            copies.add(new CacheItem(item));
        return copies;
    }

    synchronized void putItem(CacheItem item)
    {
        items.put(item.uri, new CacheItem(item));
    }

    /**
     * Writes the items: per item its uri, file name, pinned flag, state name and progress.
     */
    void writeTo(OutputStream out) throws IOException
    {
        List<CacheItem> copies = getItems();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        data.writeInt(copies.size());
        for (CacheItem item : copies)
        {
            data.writeUTF(item.uri);
            data.writeUTF(item.fileName);
            data.writeBoolean(item.pinned);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads what writeTo wrote into a new map of the default size.
     * @throws IOException also for content that is not a cache file
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_MAGIC)
            throw new IOException("not a cache file");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem(data.readUTF());
            item.fileName = data.readUTF();
            item.pinned = data.readBoolean();
            try {
                item.state = CacheItem.CacheItemState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("unknown state", e);
            }
            item.progress = data.readInt();
            map.items.put(item.uri, item);
        }
        return map;
    }

    /**
     * Reads the named file from the app's private files directory.
     * @return the map, or null when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return readFrom(in);
        }
    }

    /**
     * Writes this map to the named file in the app's private files directory, through a temporary
     * file that replaces it at the end, so readers never see half a file. Call under FILE_LOCK.
     */
    void save(Context context, String filename) throws IOException
    {
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            writeTo(out);
        }
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
