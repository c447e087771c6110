/*
 * Plain holder whose package-private fields AudioCacheMap sets directly and also writes to and
 * reads from its cache file.
 */
package com.norvatia.roro;

/** One cached URI: where its file is, how large it is, whether it is downloaded, and its status. */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    String filePath = "";
    /**
     * 0 means not set; AudioCacheMap then measures the file instead.
     */
    int size;
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    /** When the item was last flagged downloaded; the oldest go first when the cache is full. */
    long downloadTime;

    CacheItem() {
    }

    /**
     * Field-by-field copy, used by AudioCacheMap.merge so that two maps never share a mutable
     * item.
     */
    CacheItem(CacheItem other) {
        filePath = other.filePath;
        size = other.size;
        downloaded = other.downloaded;
        status = other.status;
        downloadTime = other.downloadTime;
    }

    /** The item that stands for "no item"; it is never stored in a map. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public int getSize() {
        return size;
    }

    public CacheStatus getStatus() {
        return status;
    }
}
