/*
 * Handles one save request on the worker thread. It looks up the map registered under the
 * request's file name and writes it to the app file of that name, reporting SAVED, ERROR or
 * CANCELLED.
 */
package com.norvatia.roro;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/** Writes the cache map registered under FILENAME to the app's file of that name. */
public class AudioCacheSaver extends AudioCacheWorkerService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (cancelled) {
            broadcast("com.norvatia.roro.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }
        final String fileName = intent.getStringExtra("com.norvatia.roro.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // A name with no registered map is reported as ERROR, the same as a failed write.
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(this, fileName);
                broadcast("com.norvatia.roro.AudioCacheSaver.broadcast.SAVED", intent);
                return;
            } catch (IOException ex) {
                Log.w("AudioCacheSaver", "Cannot write " + fileName, ex);
            }
        }
        broadcast("com.norvatia.roro.AudioCacheSaver.broadcast.ERROR", intent);
    }
}
