/*
 * Drives PlaylistManager through the host by sending save, load, expand and cancel intents, then
 * checks the recorded broadcasts, in order, against the expected actions and PlaylistStatus names.
 * Before each test the five result actions are recorded, and a two-track playlist with id p1 is
 * set as the last playlist so that saves have something to write.
 */
package com.norvatia.roro;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.FileOutputStream;

import static com.norvatia.roro.PlaylistManager.*;
import static com.norvatia.roro.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlaylistManagerTest extends HostTest {

    private static final String[] FILES = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};

    @Before
    public void recordBroadcasts() {
        record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR,
            BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED);
        setLastPlaylist(new Playlist.PlaylistExpander("p1", "Mix")
            .addTracks(FILES, new String[] {"A", "B"}, new String[] {"a", "b"},
                new String[] {"audio", "audio"})
            .build());
    }

    private Intent request(String action, String filename) {
        return new Intent(action, null, context,
            PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename);
    }

    private void run(Intent intent) {
        start(PlaylistManager.class, intent);
    }

    /** Waits for the n-th recorded broadcast and returns it. */
    private Intent broadcast(int n) throws Exception {
        // Indices are 1-based: broadcast(2) waits until two have arrived and returns
        // received.get(1).
        waitUntil(() -> received.size() >= n);
        return received.get(n - 1);
    }

    @Test
    public void savedPlaylistLoadsBackForTheAudioService() throws Exception {
        run(request(ACTION_SAVE, "mix.playlist"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcast(1).getAction());
        // Clearing the in-memory playlist makes the load below show that it was read back from the
        // file.
        setLastPlaylist(null);

        run(createLoadIntent(context, "mix.playlist"));
        final Intent loaded = broadcast(2);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        // The loaded playlist is expected to be the same object in both places.
        assertSame(getLastPlaylist(), AudioService.getPlaylist());
        assertEquals("B", AudioService.getPlaylist().tracks.get(1).title);
        assertEquals(FRESH, readStatus(context));
    }

    @Test
    public void loadSaysWhyNoPlaylistWasLoaded() throws Exception {
        run(request(ACTION_SAVE, "old.playlist"));
        broadcast(1);
        // The file is at least 20 ms old when it is loaded with a 10 ms limit, which is expected
        // to report STALE.
        Thread.sleep(20);
        run(request(ACTION_LOAD, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        run(request(ACTION_LOAD, "absent.playlist"));
        // A one-byte file exists but is expected to fail as a playlist, so it yields ERROR_LOADING
        // rather than NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput("broken.playlist", 0)) {
            out.write(1);
        }
        run(request(ACTION_LOAD, "broken.playlist"));
        // An empty filename is expected to produce BROADCAST_ERROR instead of a not-loaded
        // broadcast.
        run(request(ACTION_LOAD, ""));

        // All four loads are queued before waiting; broadcast 1 is the save, so their results are
        // expected as broadcasts 2 to 5, in request order.
        assertEquals(STALE.name(), broadcast(2).getStringExtra(EXTRA_STATUS));
        assertEquals(NOT_FOUND.name(), broadcast(3).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, broadcast(4).getAction());
        assertEquals(ERROR_LOADING.name(), broadcast(4).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_ERROR, broadcast(5).getAction());
    }

    @Test
    public void expandAddsATrackPerArrayEntryAndSaves() throws Exception {
        run(request(ACTION_EXPAND, "expanded.playlist")
            .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
            .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
            .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcast(1).getAction());
        assertEquals("p1", broadcast(1).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcast(2).getAction());
        // The track count is expected to follow the length of the files array.
        final int entries = context.getResources()
            .getStringArray(android.R.array.emailAddressTypes).length;
        assertEquals(entries, getLastPlaylist().tracks.size());
        assertEquals(entries, AudioService.getPlaylist().tracks.size());

        // A fresh loader checks that the saved file holds every track, not just the playlist in
        // memory.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.playlist");
        assertEquals(entries, new Playlist(loader, context, (byte) 0).tracks.size());
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() throws Exception {
        // There are two failing saves: one with a null filename, and then, after the playlist is
        // cleared, one with a name. Both are expected to report ERROR_SAVING, and no file may be
        // left behind.
        run(request(ACTION_SAVE, null));
        setLastPlaylist(null);
        run(request(ACTION_SAVE, "none.playlist"));
        assertEquals(ERROR_SAVING.name(), broadcast(1).getStringExtra(EXTRA_STATUS));
        assertEquals(BROADCAST_ERROR, broadcast(2).getAction());
        assertEquals(ERROR_SAVING.name(), broadcast(2).getStringExtra(EXTRA_STATUS));
        assertFalse(context.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() throws Exception {
        run(request(ACTION_SAVE, "c.playlist"));
        broadcast(1);
        // The cancel goes to the same PlaylistManager instance as the others; the load and expand
        // sent after it are expected to end as CANCELLED_LOADING and CANCELLED_EXPANDING.
        run(new Intent(ACTION_CANCEL));
        run(createLoadIntent(context, "c.playlist"));
        run(request(ACTION_EXPAND, ""));
        assertEquals(CANCELLED_LOADING.name(), broadcast(2).getStringExtra(EXTRA_STATUS));
        assertEquals(CANCELLED_EXPANDING.name(), broadcast(3).getStringExtra(EXTRA_STATUS));
        // Because the expand had an empty filename, its cancelled broadcast is expected to carry
        // no filename extra.
        assertNull(broadcast(3).getStringExtra(EXTRA_FILENAME));
    }

    @Test
    public void statusQueriesCountExpandingAsLoadingAndSaving() {
        // commit writes synchronously, so the queries read the new value. EXPANDING is expected to
        // count as loading, saving and expanding, while SAVING counts as saving but not as loading
        // or expanding.
        context.getSharedPreferences(PREFS_NAME, 0).edit().putString(STATUS, "EXPANDING").commit();
        assertTrue(isLoading(context) && isSaving(context) && isExpanding(context));
        context.getSharedPreferences(PREFS_NAME, 0).edit().putString(STATUS, "SAVING").commit();
        assertTrue(isSaving(context));
        assertFalse(isLoading(context) || isExpanding(context));
    }
}
