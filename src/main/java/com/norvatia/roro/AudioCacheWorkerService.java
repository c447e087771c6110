/*
 * Subclasses implement onHandleIntent, check cancelled between steps, and end every path with
 * broadcast. The broadcaster is obtained in onCreate, which the framework runs before any intent
 * is handled.
 */
package com.norvatia.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that do the cache's file and network work, one request at a time on a
 * worker thread, and report each outcome as a local broadcast carrying the request's extras.
 */
abstract class AudioCacheWorkerService extends IntentService {

    /** Set when the service is destroyed; work still running then ends as cancelled. */
    protected volatile boolean cancelled;
    private final int notificationId;
    private LocalBroadcastManager broadcaster;

    /** A notificationId other than 0 takes the service to the foreground when it is created. */
    AudioCacheWorkerService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (notificationId != 0) {
            // Started with startForegroundService, so it must call startForeground. The channel
            // is the one AudioCacheService creates.
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the worker thread, which may still be inside
        // onHandleIntent, sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so replies identify their request without a
        // separate id.
        intent.putExtras(request);
        broadcaster.sendBroadcast(intent);
    }
}
