/*
 * Keeps one playlist in memory, the static lastPlaylist, and moves it between app files,
 * string-array resources and AudioService. A load reads a file and, if it is fresh, makes it
 * lastPlaylist. An expand builds a new playlist from lastPlaylist's header plus four resource
 * arrays and may save it. A save writes lastPlaylist. Every outcome goes out as a local broadcast,
 * whose EXTRA_STATUS, where present, holds a PlaylistStatus name. A cancel request is acted on at
 * once from the main thread and marks the whole instance cancelled.
 */
package com.norvatia.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.norvatia.roro.PlaylistStatus.*;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is also written to SharedPreferences, so the static isLoading/isSaving/isExpanding
 * queries can read it from other components without a bound instance.
 */
public class PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced by each load or save, so it refers to the most recent one. onStartCommand and
     * onDestroy mark it for cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an expand that gets past the cancel check. It still holds the last expander
     * after that expand finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, and every broadcast helper needs it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by ACTION_CANCEL and never reset. A new PlaylistManager instance starts
     * uncancelled.
     */
    private volatile boolean cancelled;

    /**
     * onHandleIntent and receivers match these action strings exactly, so always use the
     * constants.
     */
    public static final String ACTION_LOAD = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * see them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED  = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED  = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Extra keys use a different, shorter prefix than the actions and broadcasts, so they cannot
     * be derived from an action string.
     */
    public static final String EXTRA_FILENAME = "com.norvatia.roro.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.norvatia.roro.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.norvatia.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.norvatia.roro.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norvatia.roro.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norvatia.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norvatia.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norvatia.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name rather than the enum, so receivers convert it with valueOf.
     */
    public static final String EXTRA_STATUS = "com.norvatia.roro.PlaylistManager.extra.STATUS";
    /**
     * Key under which the current status is kept in the PREFS_NAME preferences.
     */
    public static final String STATUS = "STATUS";
    /**
     * Also the name of the SharedPreferences file that holds the status.
     */
    public static final String PREFS_NAME = "com.norvatia.roro.Audioplayer_1605965326_27392ec5b7.PlaylistManager";

    /**
     * Static, so it outlives this service instance within the process. Set by a successful load or
     * expand, and read by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist lastPlaylist;

    public PlaylistManager()  { super("PlaylistManager"); }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, which only tests maxAgeMillis > 0. An intent
        // without this extra gets the 86400000 ms (24 h) default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when cancelled, stale, missing or unreadable; status tells which. AudioService
     * is notified only for a playlist that is both loaded and fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Assigned before loading starts, so a cancel arriving on the main thread can reach this
        // loader while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the read, so the time spent loading does not count toward the data's
            // age.
            long startTimeMilliSeconds = System.currentTimeMillis();
            loader.load(PlaylistManager.this, filename);

            // don't assemble playlist if loading got cancelled
            if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.CANCELLED) { return playlist ; }

            // determine age of data
            long ageOfData = startTimeMilliSeconds - loader.timestamp;
            // A negative age means a timestamp later than the start time, which also counts as
            // stale. Example: maxAgeMillis 86400000 and data written 25 h before start gives an
            // age of 90000000, so STALE.
            if (maxAgeMillis > 0 && (ageOfData < 0 || ageOfData > maxAgeMillis)) {
                setStatus(STALE);
                return playlist;
            }

            playlist = new Playlist(loader, PlaylistManager.this, (byte) 0);
            setStatus(FRESH);
            // AudioService gets the playlist here, before onHandleIntent decides how to report it.
            // A cancel arriving after this point still ends as CANCELLED_LOADING while
            // AudioService keeps the playlist.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) { setStatus(NOT_FOUND); }
        catch(IOException ex) { ex.printStackTrace(); setStatus(ERROR_LOADING); }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN when no status has been stored yet.
        PlaylistStatus retval = UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusStr = settings.getString(STATUS, UNKNOWN.name());
            // The stored value is always written by saveStatus as an enum name(). valueOf throws
            // IllegalArgumentException for any other string.
            retval = PlaylistStatus.valueOf(statusStr);
        }
        return retval;
    }

    public static String getPrefix() { return PREFS_NAME + "."; }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE requests work on, without loading a
     * file.
     */
    static void setLastPlaylist(Playlist playlist) { PlaylistManager.lastPlaylist = playlist; }

    /**
     * A null or empty filename or a null playlist is rejected with ERROR_SAVING. With a null
     * filename, the error broadcast carries no EXTRA_FILENAME.
     */
    private void savePlaylist(Playlist last, String filename) {
        if (last == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            // filename may be null here. The broadcast then carries neither a file name nor a
            // playlist id, only the status.
            broadcastError(filename, null);
        }
        else {
            // SAVING is set again because an expand reaches this method with status EXPANDED.
            // onDestroy reads this status to leave the writing loader alone.
            setStatus(SAVING);
            // A new loader built from the playlist replaces the field. A cancel during the write
            // therefore only marks this loader, which save never checks.
            loader = new Playlist.PlaylistLoader(last);
            try {
                loader.save(PlaylistManager.this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // status- and broadcast-helpers

    private void setStatus(PlaylistStatus playlistStatus) {
        // Must run before any broadcastError call, because that broadcast copies the current
        // status into EXTRA_STATUS. commit() writes synchronously, so the stored status is current
        // before the broadcast goes out.
        this.status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before tells the receiver which step failed, for example
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null until a load, an expand or setLastPlaylist provides one.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // status queries
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Like the other queries, it reads the stored status. It reflects the last step any
        // instance wrote, even after the service has stopped.
        return readStatus(contextWrapper) == EXPANDING;
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving, because an expand
        // request may end in savePlaylist.
        return  playlistStatus == LOADING || playlistStatus == EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return  playlistStatus == SAVING || playlistStatus == EXPANDING;
    }

    // Service overrides

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish; only a pending or running
        // load is asked to stop.
        if (status != SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING;
        }
        // The expander is cancelled whatever the status, unlike the loader.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // overwrites the previous status.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24 h limit; an explicit 0 means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over whatever status loadPlaylist set. The cancelled flag
                    // stays true for the rest of this instance, so intents already queued behind a
                    // cancel are also reported as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any playlist loadPlaylist returned is dropped and does not become
                        // lastPlaylist.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // Only here does a loaded playlist become lastPlaylist and reach
                        // receivers.
                        if (playlist != null) { broadcastPlaylistLoaded(playlist, filename); }
                        else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // Missing or empty filename. broadcastError omits EXTRA_FILENAME when the name
                    // is null.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Read once into a local so the whole expand works on one playlist, even if
                // lastPlaylist changes meanwhile.
                final Playlist last = PlaylistManager.lastPlaylist;
                if (last != null) {
                    // Captured before expanding so the error broadcasts can name the playlist.
                    final String playlistId = last.id;

                    // All four array resource ids must be supplied. 0 is never a valid resource
                    // id, and getStringArray throws for it.
                    final int filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expanded = null;

                    // A cancel that arrived before this request ran skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, last.id);
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps last's id, name, title, description, subtitle
                            // and image. Its tracks come only from the four arrays, and last's own
                            // tracks are not carried over.
                            expander = new Playlist.PlaylistExpander(last.id, last.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = last.title;
                            expander.description = last.description;
                            expander.subtitle = last.subtitle;
                            expander.image = last.image;
                            // addTracks returns the expander, so build runs even if the expander
                            // was cancelled part way. The check below then discards the result.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Tested before expanded, so a cancel during addTracks wins over a built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the expanded playlist; the broadcast below
                        // makes it lastPlaylist.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then SAVED or an ERROR_SAVING error. A failed save does not undo the
                        // expand.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        // Reached when no playlist was built and no expander was cancelled.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded, expanded or set, so there is nothing to expand.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves lastPlaylist as it is at this moment. A null lastPlaylist ends as
                // ERROR_SAVING.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(PlaylistManager.lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because this runs immediately on the main
        // thread, while onHandleIntent would queue behind the running work.
        if (intent != null && PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Set before signalling the loader and expander, so the checks after a load or expand
            // see it whichever they test first.
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLING; }
            if (expander != null) { expander.cancel(); }
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successfully loaded playlist replaces lastPlaylist, which later EXPAND and
            // SAVE requests use.
            lastPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            // Unlike the loaded broadcast, this one carries no file name.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }
}
