/*
 * Declares the listener through which cache item status changes reach clients, as a URL and its
 * new status.
 */
package com.norvatia.roro;

/**
 * What AudioCacheService offers its clients: the audio cache, whose item status changes are
 * reported through StatusListener.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }
}
