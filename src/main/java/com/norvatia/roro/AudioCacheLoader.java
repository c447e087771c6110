/*
 * Handles one load request on the worker thread. It reads the named cache file into a fresh map,
 * registers that map with AudioCacheService unless the service was destroyed meanwhile, and
 * answers with a broadcast naming the outcome. The reply carries the request's extras, so
 * receivers can tell which file it concerns.
 */
package com.norvatia.roro;

import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named by FILENAME into a new map and registers it with
 * AudioCacheService under that name. The outcome echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorkerService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.norvatia.roro.extra.FILENAME");
        // Starts as CANCELLED, so a read that succeeds after cancellation drops the map and still
        // reports cancelled.
        String result = "com.norvatia.roro.AudioCacheLoader.broadcast.CANCELLED";
        try {
            final AudioCacheMap cacheMap = AudioCacheMap.readFrom(this, fileName);
            if (!cancelled) {
                AudioCacheService.putCache(fileName, cacheMap);
                result = "com.norvatia.roro.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "com.norvatia.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            Log.w("AudioCacheLoader", "Cannot read " + fileName, ex);
            result = "com.norvatia.roro.AudioCacheLoader.broadcast.ERROR";
        }
        broadcast(result, intent);
    }
}
