/*
 * Drives the audio cache service end to end against an HTTP server on loopback, through action
 * intents and direct calls, and checks its broadcasts, the files it writes and its items'
 * statuses. Each test gets a new server and service from startServerAndService. The server picks
 * its answer by path suffix: an HTML page for ".html", the fixed audio body otherwise. For
 * "slow.mp3" it stalls partway on a latch, so a download can be cut off while still open.
 * stopServer releases that latch before stopping, so no handler thread is left waiting.
 */
package com.norvatia.roro;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCacheServiceTest extends HostTest {

    /**
     * Served for every non-HTML path and compared byte for byte with the cached file. The nonzero
     * fill means a file of the right length but with unwritten zero bytes would not match.
     */
    private static final byte[] AUDIO = new byte[100000];
    /**
     * Holds the "slow.mp3" handler after its first 1000 bytes. The cancellation test releases it
     * after destroying the downloader, teardown releases it otherwise, and the handler gives up
     * after 10 seconds.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private HttpServer server;
    private String baseUri;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port, and baseUri reads the chosen one back from
        // the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path suffix decides: "page.html" gets the short page as text/html, while
            // any other name gets the 100000 audio bytes as audio/mpeg.
            final boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            final byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The full body length is announced up front, so a client reading "slow.mp3" sees an
            // incomplete transfer while the handler waits.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the download start, and DOWNLOADING be
                // broadcast, while the rest is held back.
                if (exchange.getRequestURI().getPath().endsWith("slow.mp3")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    slowBody.await(10, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        });
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every broadcast action that a test later waits for or reads through first(...) is named
        // here.
        record("com.norvatia.roro.AudioCache.broadcast.DOWNLOADING",
            "com.norvatia.roro.AudioCache.broadcast.DOWNLOADED",
            "com.norvatia.roro.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.norvatia.roro.AudioCache.broadcast.DELETED",
            "com.norvatia.roro.AudioCache.broadcast.ERROR",
            "com.norvatia.roro.AudioCache.broadcast.SAVED",
            "com.norvatia.roro.AudioCache.broadcast.LOADED",
            "com.norvatia.roro.AudioCache.broadcast.STATUS_CHANGE");
        // Kept so tests can call the service directly (getFilePath, isCached, setItemFlag and so
        // on) as well as through intents.
        service = start(AudioCacheService.class,
            new Intent("com.norvatia.roro.AudioCache.action.START"));
    }

    @After
    public void stopServer() {
        // Releasing the latch first lets a handler still stalled on "slow.mp3" return; stop(0)
        // then closes the server without waiting for open exchanges.
        slowBody.countDown();
        server.stop(0);
    }

    /**
     * Prefixes the service's action namespace, so "DOWNLOAD" becomes
     * "com.norvatia.roro.AudioCache.action.DOWNLOAD".
     */
    private Intent action(String name) {
        return new Intent("com.norvatia.roro.AudioCache.action." + name);
    }

    /**
     * The AUTOPLAY flag is true exactly when a PendingIntent is passed. With null, the flag is
     * false and the intent extra is put as null.
     */
    private void download(String uri, PendingIntent autoplay) {
        start(AudioCacheService.class, action("DOWNLOAD")
            .putExtra("com.norvatia.roro.extra.FROM_URI", uri)
            .putExtra("com.norvatia.roro.extra.AUTOPLAY", autoplay != null)
            .putExtra("com.norvatia.roro.extra.AUTOPLAY_INTENT", autoplay));
    }

    @Test
    public void downloadFetchesIntoTheCacheThenFindsItThere() throws Exception {
        final String uri = baseUri + "song.mp3";
        // A recognisable broadcast action, so the check below can tell that the autoplay intent
        // was fired once the download finished.
        final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0,
            new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(uri, autoplay);
        waitFor("com.norvatia.roro.AudioCache.broadcast.DOWNLOADED");

        assertNotNull(first("com.norvatia.roro.AudioCache.broadcast.DOWNLOADING"));
        // The file at the item's path must hold exactly the 100000 bytes that were served.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).getStatus());
        assertEquals("test.AUTOPLAY",
            shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same URI again, without autoplay, must be answered from the cache rather than
        // fetched, and must also leave the foreground state.
        download(uri, null);
        waitFor("com.norvatia.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerGivesErrorAndLeavesNoFile() throws Exception {
        // An HTML answer must be refused by its content type. The error message names "text/html",
        // the item ends as ERROR and no partial file remains.
        final String uri = baseUri + "page.html";
        download(uri, null);
        waitFor("com.norvatia.roro.AudioCache.broadcast.ERROR");

        assertTrue(first("com.norvatia.roro.AudioCache.broadcast.ERROR")
            .getStringExtra("com.norvatia.roro.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).getStatus());
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderDestroyedMidwayCancelsTheDownload() throws Exception {
        // The server stalls this path after 1000 bytes, so DOWNLOADING arrives while the transfer
        // is still open and the downloader can be destroyed mid-stream.
        final String uri = baseUri + "slow.mp3";
        download(uri, null);
        waitFor("com.norvatia.roro.AudioCache.broadcast.DOWNLOADING");
        destroy(FileDownloader.class);
        // Released only after the destroy, so the rest of the body can arrive only once the
        // downloader is gone.
        slowBody.countDown();
        // No broadcast is awaited for a cancellation here, so the item status is polled until it
        // reads CANCELLED.
        waitUntil(() -> service.getCacheItem(uri).getStatus() == CacheItem.CacheStatus.CANCELLED);

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void withoutNetworkNothingStarts() throws Exception {
        final String uri = baseUri + "offline.mp3";
        // Marks the URI as cached, so that deleteCache has an item it could act on and its refusal
        // is caused by the network alone.
        service.setItemFlag(uri, true);
        try {
            // EXTRA_NO_CONNECTIVITY set to true reports the network as lost. Idling the main
            // looper lets the receiver run before the service is called.
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            shadowOf(context.getMainLooper()).idle();
            assertFalse(service.download(baseUri + "other.mp3", false, false, null));
            assertFalse(service.deleteCache(uri));
        } finally {
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(context.getMainLooper()).idle();
        }
        assertTrue(NetworkChecker.isAvailable());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final String uri = baseUri + "delete.mp3";
        // A plain temporary file can be deleted: the DELETE action ends with DELETED, the file is
        // gone and the item is no longer cached.
        final File file = File.createTempFile("cached", ".mp3");
        service.cacheMap.setItemFilePath(uri, file.getPath());
        service.setItemFlag(uri, true);
        start(AudioCacheService.class, action("DELETE")
            .putExtra("com.norvatia.roro.extra.FROM_URI", uri));
        waitFor("com.norvatia.roro.AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        // File deletion fails on a non-empty directory. deleteCache still returns true for the
        // accepted request, but it broadcasts ERROR with unable_to_delete_file naming the path,
        // and the item stays cached.
        final File directory = Files.createTempDirectory("cached").toFile();
        new File(directory, "inside").createNewFile();
        service.cacheMap.setItemFilePath(uri, directory.getPath());
        service.setItemFlag(uri, true);
        assertTrue(service.deleteCache(uri));
        waitFor("com.norvatia.roro.AudioCache.broadcast.ERROR");
        assertEquals(context.getString(R.string.unable_to_delete_file, directory.getPath()),
            first("com.norvatia.roro.AudioCache.broadcast.ERROR")
                .getStringExtra("com.norvatia.roro.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void savedCacheFileLoadsBackIntoAFreshService() throws Exception {
        // Two items with different states (a.mp3 READY; b.mp3 size 42 and QUEUED) that must
        // survive a save and reload unchanged.
        service.setItemStatus(baseUri + "a.mp3", CacheItem.CacheStatus.READY);
        service.setItemSizeAndStatus(baseUri + "b.mp3", 42, CacheItem.CacheStatus.QUEUED);
        start(AudioCacheService.class, action("SAVE_CACHE")
            .putExtra("com.norvatia.roro.extra.FILENAME", "saved.cache"));
        waitFor("com.norvatia.roro.AudioCache.broadcast.SAVED");
        // The timestamp of the first write, used later to show that the skipped save and the
        // reload never rewrite the file.
        final long written = context.getFileStreamPath("saved.cache").lastModified();

        // Nothing has changed since the save, so with ONLY_IF_CHANGED the request must not lead to
        // another service start.
        start(AudioCacheService.class, action("SAVE_CACHE")
            .putExtra("com.norvatia.roro.extra.FILENAME", "saved.cache")
            .putExtra("com.norvatia.roro.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(context).peekNextStartedService());

        // Another process: nothing registered, a new service.
        AudioCacheService.putCache("saved.cache", null);
        // The host is stopped and the recorded broadcasts are cleared, so only LOADED and ERROR
        // from the new service count.
        stopHost();
        received.clear();
        record("com.norvatia.roro.AudioCache.broadcast.LOADED",
            "com.norvatia.roro.AudioCache.broadcast.ERROR");
        final AudioCacheService fresh = start(AudioCacheService.class,
            action("START"));
        // Loading must read the file without rewriting it (same timestamp) and must restore a.mp3,
        // and b.mp3 with size 42 and QUEUED.
        fresh.selectCache("saved.cache", false);
        waitFor("com.norvatia.roro.AudioCache.broadcast.LOADED");
        assertEquals(written, context.getFileStreamPath("saved.cache").lastModified());
        assertTrue(fresh.hasItem(baseUri + "a.mp3"));
        assertEquals(42, fresh.getCacheItem(baseUri + "b.mp3").getSize());
        assertEquals(CacheItem.CacheStatus.QUEUED,
            fresh.getCacheItem(baseUri + "b.mp3").getStatus());

        // Selecting a file that was never written must end in ERROR rather than LOADED.
        fresh.selectCache("missing.cache", false);
        waitFor("com.norvatia.roro.AudioCache.broadcast.ERROR");

        // A file other than the current one loads into the registry, and can load again.
        for (int load = 0; load < 2; load++) {
            AudioCacheService.putCache("saved.cache", null);
            received.clear();
            start(AudioCacheService.class, action("LOAD_CACHE")
                .putExtra("com.norvatia.roro.extra.FILENAME", "saved.cache"));
            waitFor("com.norvatia.roro.AudioCache.broadcast.LOADED");
        }
        assertTrue(AudioCacheService.getCache("saved.cache").hasItem(baseUri + "a.mp3"));
    }

    @Test
    public void mergeFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        // No file named current.cache exists, so selecting it ends in ERROR. Waiting for that
        // makes sure the selection is done before items are added.
        service.selectCache("current.cache", false);
        waitFor("com.norvatia.roro.AudioCache.broadcast.ERROR");
        service.setItemStatus(baseUri + "mine.mp3", CacheItem.CacheStatus.READY);
        final AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setItemStatus(baseUri + "theirs.mp3", CacheItem.CacheStatus.READY);
        // Written straight to disk as a second cache file, holding only theirs.mp3.
        other.writeTo(context, "other.cache");

        // The loader merges other.cache into the current map and then deletes the file, so polling
        // for the file to disappear waits for the merge to finish.
        start(AudioCacheLoader.class, new Intent()
            .putExtra("com.norvatia.roro.extra.FILENAME", "other.cache")
            .putExtra("com.norvatia.roro.extra.MERGE_AND_DELETE", true));
        waitUntil(() -> !context.getFileStreamPath("other.cache").exists());
        assertTrue(service.hasItem(baseUri + "mine.mp3"));
        assertTrue(service.hasItem(baseUri + "theirs.mp3"));
        // After a merge, the file is not left registered, and a "notfound_" preference named after
        // the file is set in the service's preferences.
        assertNull(AudioCacheService.getCache("other.cache"));
        assertTrue(context.getSharedPreferences("AudioCacheService", 0)
            .getBoolean("notfound_other.cache", false));
    }

    @Test
    public void downloadEndingAfterAnotherCacheWasSelectedIsRecordedInItsOwnFile()
        throws Exception {
        // The download is requested while first.cache is current and the selection switches before
        // it ends, so its result has to land in first.cache, not in the map now current.
        final String uri = baseUri + "late.mp3";
        service.selectCache("first.cache", false);
        service.requestDownload(uri);
        service.selectCache("second.cache", false);
        waitFor("com.norvatia.roro.AudioCache.broadcast.DOWNLOADED");

        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Releasing the last download saves the changed current file.
        waitFor("com.norvatia.roro.AudioCache.broadcast.SAVED");
        // Read back from disk, first.cache must hold the item as cached and DOWNLOADED, with the
        // full served bytes at its file path.
        final AudioCacheMap first = AudioCacheMap.readFrom(context, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).getStatus());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(uri)).toPath()));
    }

    @Test
    public void boundClientSetsItemsAndTheMapStaysWithinItsSize() throws Exception {
        // The bound client gets the service object through the LocalBinder, so the calls below act
        // on the same maps and broadcasts.
        final AudioCacheService bound = ((LocalBinder<AudioCacheService>)
            service.onBind(new Intent(context, AudioCacheService.class))).getService();
        final String oldest = baseUri + "1.mp3";
        final String older = baseUri + "2.mp3";
        final String newest = baseUri + "3.mp3";
        // oldest points at a non-empty directory that cannot be deleted, and older at a real
        // temporary file. Sizes are 200, 400 and 600 KiB.
        final File undeletable = Files.createTempDirectory("cached").toFile();
        new File(undeletable, "inside").createNewFile();
        final File olderFile = File.createTempFile("cached", ".mp3");
        bound.cacheMap.setItemFilePath(oldest, undeletable.getPath());
        bound.cacheMap.setItemFilePath(older, olderFile.getPath());
        bound.setItemSize(oldest, 200 * 1024);
        bound.setItemSize(older, 400 * 1024);
        bound.setItemSizeAndStatus(newest, 600 * 1024, CacheItem.CacheStatus.DOWNLOADED);
        bound.setItemFlag(oldest, true);
        bound.setItemFlag(older, true);
        assertTrue(bound.isCached(older));
        assertEquals(olderFile.getName(), bound.getFileName(older));

        // Flagging the 600 KiB newest item brings the flagged total to 1200 KiB. The checks show
        // that oldest's deletion failed with ERROR so it stays cached, that older was deleted with
        // DELETED, and that newest is kept.
        bound.setItemFlag(newest, true);
        // Runs the pending main-looper work before the file and broadcast checks.
        shadowOf(context.getMainLooper()).idle();
        assertFalse(olderFile.exists());
        assertFalse(bound.isCached(older));
        assertTrue(bound.isCached(oldest));
        assertTrue(bound.isCached(newest));
        assertEquals(older, first("com.norvatia.roro.AudioCache.broadcast.DELETED")
            .getStringExtra("com.norvatia.roro.extra.FROM_URI"));
        assertEquals(context.getString(R.string.unable_to_delete_file, undeletable.getPath()),
            first("com.norvatia.roro.AudioCache.broadcast.ERROR")
                .getStringExtra("com.norvatia.roro.extra.ERROR_MESSAGE"));
        // The status change comes from setItemSizeAndStatus marking newest as DOWNLOADED.
        assertEquals("DOWNLOADED", first("com.norvatia.roro.AudioCache.broadcast.STATUS_CHANGE")
            .getStringExtra("com.norvatia.roro.extra.STATUS"));
    }
}
