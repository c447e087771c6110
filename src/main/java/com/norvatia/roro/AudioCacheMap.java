/*
 * Holds cache items in insertion order, guarded by the map's own monitor. Every mutator that can
 * change the downloaded total calls trim while holding that lock. Setters create items on demand
 * through itemFor, while getItem never adds one. Status changes and deletions are reported to the
 * volatile listeners while the lock is held. writeTo and readFrom share one binary layout that
 * must stay in step.
 */
package com.norvatia.roro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, by URI. Downloaded files are kept within the maximum size: past it
 * the oldest downloaded files, all but the newest, are deleted and reported to deleteListener.
 * The cache file format of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater is kept here
 * (writeTo and readFrom).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String filePath, boolean isSuccess);
    }

    /** Stands for "no map chosen yet"; AudioCacheService never works on it. */
    public static final AudioCacheMap DEFAULT =
        new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    /**
     * The 1024L widens before multiplying, so for example 3000000 KB gives 3072000000 bytes
     * instead of overflowing int.
     */
    private final long maxSizeBytes;
    /**
     * Keeps the order in which URIs were first added. That order is written to the file, and
     * because the sort in trim is stable, it also breaks ties between equal download times.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Named without a Context, since maps are built before one exists: Android points
     * java.io.tmpdir at the app's cache directory.
     */
    private final String directory =
        new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();

    public AudioCacheMap(int maxSizeKb, DeleteListener deleteListener) {
        this.maxSizeBytes = maxSizeKb * 1024L;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The item of the URI, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the directory whose name is derived from the URI alone. */
    public String makeFilePath(String uri) {
        // nameUUIDFromBytes gives an MD5-based UUID, so the same URI always maps to the same file
        // name and the name holds no characters from the URI itself.
        return new File(directory,
            UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    public synchronized void setItemFilePath(String uri, String filePath) {
        itemFor(uri).filePath = filePath;
    }

    public synchronized void setItemFlag(String uri, boolean downloaded) {
        // Flagging an item downloaded stamps the time and trims at once, so files may be deleted
        // before the caller returns. Clearing the flag keeps the old time and does not trim.
        final CacheItem item = itemFor(uri);
        item.downloaded = downloaded;
        if (downloaded) {
            item.downloadTime = System.currentTimeMillis();
            trim();
        }
    }

    public synchronized void setItemSize(String uri, int size) {
        itemFor(uri).size = size;
        trim();
    }

    public synchronized void setItemSizeAndStatus(String uri, int size,
                                                  CacheItem.CacheStatus status) {
        setItemStatus(uri, status);
        setItemSize(uri, size);
    }

    /** Adds the item of an unknown URI; a changed status is reported to statusListener. */
    public synchronized void setItemStatus(String uri, CacheItem.CacheStatus status) {
        // Checked before itemFor, which would otherwise add the URI and hide that it was new. A
        // new item is always reported, even when its status is the default READY.
        final boolean isNew = !items.containsKey(uri);
        final CacheItem item = itemFor(uri);
        if (isNew || item.status != status) {
            item.status = status;
            final AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /** Takes in the entries of another map; where both hold a URI, the other map's item wins. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and inserted under this one's. The two locks
        // are never held together, and the maps share no item objects.
        final Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
            trim();
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The size a client set, else the length of the file on disk. */
    private static long sizeOf(CacheItem item) {
        // A size of 0 or less falls back to the file on disk. A missing file has length 0, so it
        // adds nothing.
        return item.size > 0 ? item.size : new File(item.filePath).length();
    }

    /**
     * Must run with the lock held. Example: a 10 MB limit and downloaded items of 4, 5 and 3 MB,
     * in download order, give 12 MB. The 4 MB file is deleted, leaving 8 MB, and the loop stops.
     * The newest item is never deleted, even when it alone exceeds the limit.
     */
    private void trim() {
        final List<Map.Entry<String, CacheItem>> downloaded = new ArrayList<>();
        long total = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().downloaded) {
                downloaded.add(entry);
                total += sizeOf(entry.getValue());
            }
        }
        if (total <= maxSizeBytes) {
            return;
        }
        Collections.sort(downloaded, (a, b) ->
            Long.compare(a.getValue().downloadTime, b.getValue().downloadTime));
        for (int i = 0; i < downloaded.size() - 1 && total > maxSizeBytes; i++) {
            final String url = downloaded.get(i).getKey();
            final CacheItem item = downloaded.get(i).getValue();
            final long size = sizeOf(item);
            // A failed delete leaves the item downloaded and its size in the total, so the loop
            // moves on to the next oldest. The listener hears of both outcomes.
            final boolean isSuccess = new File(item.filePath).delete();
            if (isSuccess) {
                total -= size;
                item.downloaded = false;
                // Goes through setItemStatus so statusListener learns the item is READY again. The
                // URI is already present, so no item is added.
                setItemStatus(url, CacheItem.CacheStatus.READY);
            }
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(url, item.filePath, isSuccess);
            }
        }
    }

    /** Writes the items to the app's file of that name. */
    synchronized void writeTo(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // Layout: an int count, then for each item the URI, file path, size, downloaded flag,
            // status name and download time. writeUTF throws for a null string.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeInt(item.size);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeLong(item.downloadTime);
            }
        }
    }

    /** Reads the app's file of that name into a new map; FileNotFoundException if there is none. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        // The new map has no listeners, so changes made to it report nothing until listeners are
        // set.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            context.openFileInput(fileName)))) {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String uri = in.readUTF();
                item.filePath = in.readUTF();
                item.size = in.readInt();
                item.downloaded = in.readBoolean();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Not a cache file: " + fileName, ex);
                }
                item.downloadTime = in.readLong();
                map.items.put(uri, item);
            }
        }
        return map;
    }
}
