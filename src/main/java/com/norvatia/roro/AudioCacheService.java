/*
 * Runs a started-and-bound Android service that keeps downloaded audio files for URIs, tracked in
 * an AudioCacheMap that belongs to a named cache file and held in a static registry keyed by that
 * name. Downloading, saving, loading and cross-file updates are handed to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services by intent, and their results
 * come back as local broadcasts to four inner receivers registered in onCreate. The receivers
 * update item status in the current map, track active downloads and re-broadcast outcomes under
 * AudioCache actions. A counter keeps the service in the foreground while downloads run; when it
 * drops to zero, unsaved changes are saved and the foreground notification is removed.
 */
package com.norvatia.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy, so a null field means "not registered".
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates change only the
     * text and progress bar of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set to the current time on every item status change and after a cache file is loaded;
     * compared with lastCheckTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file in flight, so cancelled or failed
     * saves leave the changes counted as unsaved.
     */
    private long lastCheckTime;
    /**
     * Raised by one for each download started through startForegroundNotification and lowered when
     * a tracked download ends; it is clamped at zero, and reaching zero saves changes and stops
     * the foreground state.
     */
    private int foregroundCount;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates, through
     * getMaxCacheSize.
     */
    private final static int MAX_CACHE_SIZE_KB = 1024;

    @SuppressWarnings("WeakerAccess")
    String currentFile = "";

    /**
     * Name of the save or load now running; a second request for the same name is dropped, and
     * results for other names are ignored. Both are reset to empty in onCreate, in onDestroy and
     * when a result arrives.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * When non-empty, names a cache file to load once the running save ends; it is cleared when
     * that load starts or completes.
     */
    private String pendingFile = "";
    /**
     * Obtained in onCreate; every incoming result and outgoing notice of this service goes through
     * it, so none of them leave the process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives a copy of every status change in broadcastStatusChange when it is non-null.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Static registry of cache maps by cache file name, created on first putCache; being static,
     * it is shared by every instance of the service in the process.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * URIs whose download this instance started or saw start; reset to null whenever it empties,
     * so every check tests for null first.
     */
    private Set<String> activeDownloads;

    /**
     * Handles the five FileDownloader results. A result concerns this service when its cache file
     * name equals currentFile or its URI is already an item of the current map; DOWNLOADED results
     * for other cache files are still passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String filename = intent.getStringExtra(
                "com.norvatia.roro.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes this false, so such results rely only on the URI being in
            // the current map.
            final boolean isCurrentFile = filename != null &&
                filename.equals(currentFile);

            if ("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.norvatia.roro.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (isCurrentFile || cacheMap.hasItem(fromURI))) {

                    final String toPath = intent.getStringExtra(
                        "com.norvatia.roro.extra.TO_PATH");
                    cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                    // Recording the URI lets the later DOWNLOADED, CANCELLED or ERROR result lower
                    // foregroundCount for it.
                    addActiveDownload(fromURI);
                    broadcastDownload(fromURI, toPath);
                }

            }

            if ("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.norvatia.roro.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {

                    // Only results that concern the current map change its items; the updater step
                    // below runs regardless of this test.
                    if (isCurrentFile || cacheMap.hasItem(fromURI)) {
                        final String toPath = intent.getStringExtra(
                            "com.norvatia.roro.extra.TO_PATH");
                        // Each status change goes through statusCallback, which bumps
                        // lastChangeTime, so the next saveIfChanged writes the new state.
                        cacheMap.setItemFlag(fromURI, true);
                        cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent travels from download() through
                        // FileDownloader and back; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.norvatia.roro.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                    "com.norvatia.roro.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // No listener.
                                }
                            }
                        }

                        // Computed before the URI is removed from activeDownloads below, because
                        // the removal would make isActiveDownload return false.
                        boolean shouldRelease = isCurrentFile ||
                            isActiveDownload(fromURI);

                        if (activeDownloads != null) {
                            activeDownloads.remove(fromURI);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        // Example: two downloads running gives foregroundCount 2; the first
                        // completion leaves 1 and keeps the notification, the second reaches 0,
                        // saves if changed and calls stopForeground(true).
                        if (shouldRelease) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file, for instance one started while
                    // currentFile was "a" and finishing after it became "b", is recorded in that
                    // file by AudioCacheUpdater. With no file name the updater call rejects the
                    // null name and nothing is sent.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra(
                            "com.norvatia.roro.extra.TO_PATH");
                        startCacheUpdater(filename, fromURI, toPath, intent);
                    }
                }
            }

            // The notification text is the last path segment of TO_PATH: "/data/x/song.mp3" gives
            // "song.mp3", a backslash path is split on '\\' only when no '/' is present, and a
            // path with neither separator is shown whole.
            if ("com.norvatia.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.norvatia.roro.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    final long progressBytes = intent.getLongExtra(
                        "com.norvatia.roro.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra(
                        "com.norvatia.roro.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.norvatia.roro.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = toPath.substring(pos + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    // The byte counts are cast to int for setProgress, so counts above
                    // Integer.MAX_VALUE do not keep their value. The same notification id as
                    // startForeground is used, so this replaces the foreground notification.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
                }
            }

            // A cancelled download keeps its item with status CANCELLED; only tracked or
            // current-file downloads lower foregroundCount.
            if ("com.norvatia.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra(
                    "com.norvatia.roro.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentFile || isActiveDownload(fromURI)) {

                        if (activeDownloads != null) {
                            activeDownloads.remove(fromURI);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A non-empty error message is forwarded under the same AudioCache ERROR action;
            // otherwise the generic broadcastError with an empty FILE extra is sent.
            if ("com.norvatia.roro.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromURI = intent.getStringExtra(
                    "com.norvatia.roro.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                    (isCurrentFile || cacheMap.hasItem(fromURI))) {
                    cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.ERROR);
                    final String error = intent.getStringExtra(
                        "com.norvatia.roro.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.norvatia.roro.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.norvatia.roro.extra.ERROR_MESSAGE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isActiveDownload(fromURI)) {

                        if (activeDownloads != null) {
                            activeDownloads.remove(fromURI);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of startCacheUpdater, keyed by the download URI in the KEY extra; no item of
     * the current map is changed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.norvatia.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.norvatia.roro.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String fileName = intent.getStringExtra("com.norvatia.roro.extra.PATH");
                    if (intent.getBooleanExtra("com.norvatia.roro.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent =
                            intent.getParcelableExtra(
                                "com.norvatia.roro.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // No listener.
                            }
                        }
                    }
                    // isActiveDownload being true guarantees activeDownloads is non-null, so no
                    // null check is needed before removal.
                    if (isActiveDownload(key)) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                        broadcastDownloaded(key, fileName);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // An untracked key still gets a DOWNLOADED notice but does not touch
                        // foregroundCount.
                        broadcastDownloaded(key, fileName);
                    }
                }
            }

            // Cancelled and failed updates send no notice of their own; they only release the
            // foreground hold of a tracked download.
            if ("com.norvatia.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.norvatia.roro.extra.KEY");
                if (key != null && key.length() > 0 && isActiveDownload(key)) {

                    if (activeDownloads != null) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.norvatia.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.norvatia.roro.extra.KEY");
                if (key != null && key.length() > 0 && isActiveDownload(key)) {

                    if (activeDownloads != null) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Only results for the file in savingFile are handled. Success, cancellation and error each
     * clear savingFile and then start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norvatia.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Marks the current changes as saved: hasUnsavedChanges stays false until a
                    // status change stamps a later lastChangeTime.
                    lastCheckTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFile = "";
                    // Loading waits for the running save to end; startLoading also clears
                    // pendingFile, and the assignment after it does the same when startLoading
                    // skips a name already loading.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.norvatia.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.norvatia.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded file is folded into the
     * current cache; otherwise the load either completes the selection of currentFile or only
     * announces that another file is now in the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.norvatia.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // Merge mode: the registry map for fileName gets this service's listeners,
                    // merge is called on it with the current map as argument, and it becomes the
                    // current map, registered under currentFile. The file on disk is then deleted
                    // in the background, its name is flagged in preferences and its registry entry
                    // is dropped.
                    if (intent.getBooleanExtra(
                        "com.norvatia.roro.extra.MERGE_AND_DELETE", false)) {
                        boolean completed = false;
                        // Merging a file into itself is skipped; completed stays false and no
                        // LOADED notice is sent. The same happens when the registry has no map for
                        // the name.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCache(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteCallback;
                                cacheMap.statusListener = statusCallback;
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                    AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // putCache ignores an empty currentFile, so with no cache selected
                                // the merged map is current but not registered under any name.
                                putCache(currentFile, AudioCacheService.this.cacheMap);
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete outcome is ignored; the file name is flagged and
                                    // unregistered whether or not the delete succeeds.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean isSuccessful) {
                                        }
                                    }).execute(cacheFileName);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                completed = true;
                            }
                        }
                        if (completed) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFile)) {
                        // Whatever map the registry now holds for the name becomes current and is
                        // merged with the map in use; when the registry has none, selectCache
                        // starts a fresh map and a new load.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // Another file is only loaded into the registry; selectCache makes it
                        // current.
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }

            if ("com.norvatia.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // In merge mode a missing file is only flagged in preferences; otherwise an error is
            // broadcast only when it is the load in flight.
            if ("com.norvatia.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (intent.getBooleanExtra(
                    "com.norvatia.roro.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Errors of merge-mode loads are not reported.
            if ("com.norvatia.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(
                    "com.norvatia.roro.extra.FILENAME");
                if (!intent.getBooleanExtra(
                    "com.norvatia.roro.extra.MERGE_AND_DELETE", false) &&
                    fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Records the flag under "notfound_" plus the file name in the "AudioCacheService"
     * preferences; apply() writes it asynchronously. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE_KB;
    }

    /**
     * Declared before cacheMap because field initializers run in textual order; moving it below
     * would hand null to the AudioCacheMap constructor. Failures are reported as an error naming
     * the file path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String url, String filePath, boolean isSuccess) {
            if (isSuccess) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,
                    filePath));
            }
        }
    };

    /**
     * Created when the service object is constructed, before onCreate; selectCache and merge loads
     * replace it, and onDestroy sets it to null, which is why every public accessor checks for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    /**
     * Declared after cacheMap, so it cannot be passed at construction; onCreate, selectCache and
     * the merge load attach it.
     */
    private AudioCacheManager.StatusListener statusCallback = new AudioCacheManager.StatusListener() {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);
        }
    };

    /**
     * The set is created on first use; adding a URI already present leaves it unchanged.
     */
    private void addActiveDownload(String url) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }
        activeDownloads.add(url);
    }

    /**
     * False for a null URI and whenever no download is tracked.
     */
    boolean isActiveDownload(String url) {
        return activeDownloads != null && url != null && activeDownloads.contains(url);
    }

    /**
     * Both times start at zero, so this is false until the first status change or load.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastCheckTime;
    }

    /**
     * Saves under currentFile only; startSaving ignores an empty name, so nothing is written
     * before a cache is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }

    void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Only the name travels in the intent; the map is registered under that name first. A request
     * for the name already saving is dropped, while a different name replaces savingFile, after
     * which the earlier save's result is ignored by the saver receiver.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null &&
            !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.norvatia.roro.extra.FILENAME", fileName);
            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Asks AudioCacheUpdater to mark the item as downloaded in another cache file.
    private void startCacheUpdater(String cacheFileName, String key, String path,
                                   Intent sourceIntent) {
        // All three values must be non-empty; otherwise no update is requested.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null &&
            !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent(
                "com.norvatia.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // Copies every extra of the downloader's result, including any autoplay extras,
                // before the three below, which replace copies under the same keys.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.norvatia.roro.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.norvatia.roro.extra.KEY", key);
            intent.putExtra("com.norvatia.roro.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the file already loading is ignored. loadingFile is set before the
     * service starts so the loader's result can be matched to it.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norvatia.roro.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * With no registered map, a new empty one is registered and a load is started, and merge is
     * not applied; with one, it gets this service's listeners and, when asked, is merged with the
     * map in use. In both branches currentFile becomes fileName.
     */
    void selectCache(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCache(fileName, cacheMap);
            startLoading(fileName);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusCallback;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFile = fileName;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; the builder is
     * shared by the foreground and progress notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Starts downloading the item unless it is already being downloaded or
    // already cached; returns false if no download could be started.
    public boolean download(String uri, boolean overwrite, boolean startPlayback,
                            PendingIntent autoplayIntent) {

        // A URI already being fetched counts as success without a second request.
        if (isActiveDownload(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        // If the item is already in this cache and already downloaded, return true.
        if (!overwrite && cacheMap.isCached(uri)) {

            // A cached item whose file is gone from disk falls through and is downloaded again.
            final String file = cacheMap.getFilePath(uri);
            if (new File(file).exists()) {
                cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, file);
                return true;
            }
        }

        // Returning here leaves foregroundCount untouched, since the foreground notification
        // starts only after this check.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // Each call that reaches here raises foregroundCount once; the matching decrement comes
        // from a receiver when the download ends.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        cacheMap.setItemStatus(uri, CacheItem.CacheStatus.QUEUED);
        final File dir = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The path is made and stored on the item before the intent is built, so TO_PATH reads the
        // path just stored.
        final String cacheFileName = cacheMap.makeFilePath(uri);
        cacheMap.setItemFilePath(uri, cacheFileName);
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.norvatia.roro.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.norvatia.roro.extra.TO_PATH", cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.norvatia.roro.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.norvatia.roro.extra.AUTOPLAY", startPlayback);
        // Tags the request with the cache selected now; if another cache is selected before it
        // finishes, the receiver sends the result to AudioCacheUpdater for this name.
        downloadIntent.putExtra("com.norvatia.roro.extra.AUDIO_CACHE_FILENAME",
            currentFile);
        downloadIntent.putExtra("com.norvatia.roro.extra.TIMESTAMP",
            System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.norvatia.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.norvatia.roro.extra.OVERWRITE", false);
        // FileDownloader is told to refuse HTML responses besides asking for audio types.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
            "com.norvatia.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // Tracking the URI makes later calls for it return true at the first check.
        addActiveDownload(uri);

        return true;
    }

    public boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * These setters do nothing once onDestroy has cleared cacheMap.
     */
    public void setItemSize(String uri, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(uri, size);
        }
    }

    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemSizeAndStatus(uri, size, status);
        }
    }

    public void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(uri, flag);
        }
    }

    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, status);
        }
    }

    /**
     * Returns false when there is no map, no URI, no network or the item is not cached. A cached
     * item returns true even though the file delete runs in the background and may fail later,
     * which is reported by broadcast; a missing file only resets the item, and an empty path
     * changes nothing.
     */
    public boolean deleteCache(final String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 ||
            !NetworkChecker.isAvailable()) {
            return false;
        }
        if (cacheMap.isCached(uri)) {
            final String filePath = cacheMap.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean isSuccessful) {
                            if (isSuccessful) {
                                cacheMap.setItemFlag(uri, false);
                                cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, filePath);
                            } else {
                                broadcastErrorMessage(uri, getString(
                                    R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cacheMap.setItemFlag(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each lookup below falls back to an empty value when no map is active: an empty item, false
     * or "".
     */
    public CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Every outgoing notice carries CATEGORY_DEFAULT, matching the category the incoming filters
     * of this service require.
     */
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownload(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FROM_URI", uri);
        intent.putExtra("com.norvatia.roro.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FROM_URI", uri);
        intent.putExtra("com.norvatia.roro.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FROM_URI", uri);
        intent.putExtra("com.norvatia.roro.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FROM_URI", uri);
        intent.putExtra("com.norvatia.roro.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name under STATUS, and the URI goes under FILE rather than
     * FROM_URI.
     */
    void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.STATUS", status.name());
        intent.putExtra("com.norvatia.roro.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String uri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.norvatia.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norvatia.roro.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.norvatia.roro.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null map removes the entry, and null or empty names are ignored; the map is a
     * ConcurrentHashMap.
     */
    public static void putCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for null or empty names, before the registry exists, and for unknown names.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Uses the same notification id as the progress updates, so they share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is missing or is AudioCacheMap.DEFAULT is replaced with a new one before
        // listeners are attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(),
                deleteCallback);
        }
        // Attached here because statusCallback is initialized after cacheMap.
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norvatia.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norvatia.roro.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norvatia.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norvatia.roro.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvatia.roro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norvatia.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norvatia.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so the first save request is never treated as a
            // duplicate.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvatia.roro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norvatia.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norvatia.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norvatia.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norvatia.roro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norvatia.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norvatia.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }


    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Every action returns START_NOT_STICKY. SAVE_CACHE and LOAD_CACHE fall back to currentFile
     * when no file name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.norvatia.roro.AudioCache.action.START")) {
            // Nothing special happens until other methods are called.
            return START_NOT_STICKY;
        }
        if (action.equals("com.norvatia.roro.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.norvatia.roro.extra.FILENAME");
            if ((file == null || file.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED the save happens only when a status change or load is newer
            // than the last completed save.
            if (intent.getBooleanExtra("com.norvatia.roro.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveFile(file);
                    return START_NOT_STICKY;
                }
                return START_NOT_STICKY;
            }
            saveFile(file);
            return START_NOT_STICKY;
        }
        if (action.equals("com.norvatia.roro.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.norvatia.roro.extra.FILENAME");
            if ((file == null || file.length() == 0) &&
                currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoading(file);
            return START_NOT_STICKY;
        }
        if (action.equals("com.norvatia.roro.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.norvatia.roro.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra(
                "com.norvatia.roro.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                "com.norvatia.roro.extra.OVERWRITE", false);
            final boolean startPlayback =
                intent.getBooleanExtra("com.norvatia.roro.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.norvatia.roro.extra.AUTOPLAY_INTENT");
            // The result of download() is ignored here, so a refused download gives no notice from
            // this branch.
            download(uri, overwrite, startPlayback, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.norvatia.roro.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra(
                "com.norvatia.roro.extra.FROM_URI");
            deleteCache(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
           downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled below, because startSaving ignores a null map; with
        // the receivers already unregistered, this instance never sees the save's result.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();

    }

}
