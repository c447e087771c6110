/*
 * Runs on the worker thread and reads the file when no map is registered. In that case the change
 * reaches only the file, not any map held in memory.
 */
package com.norvatia.roro;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's) and writes that file. SAVED hands on KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheWorkerService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (cancelled) {
            broadcast("com.norvatia.roro.AudioCacheUpdater.broadcast.CANCELLED", intent);
            return;
        }
        final String fileName = intent.getStringExtra(
            "com.norvatia.roro.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.norvatia.roro.extra.KEY");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.readFrom(this, fileName);
            }
            // The path is set before the flag because flagging runs trim, which reads sizes and
            // deletes files through each item's path.
            cacheMap.setItemFilePath(key, intent.getStringExtra("com.norvatia.roro.extra.PATH"));
            cacheMap.setItemFlag(key, true);
            // Setting DOWNLOADED after the flag reports the change to statusListener. An item that
            // is already DOWNLOADED reports nothing.
            cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.writeTo(this, fileName);
            broadcast("com.norvatia.roro.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException ex) {
            Log.w("AudioCacheUpdater", "Cannot update " + fileName, ex);
            broadcast("com.norvatia.roro.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
