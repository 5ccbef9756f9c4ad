/*
 * Tests AudioCacheService against a local HttpServer that serves a fixed body as audio/mpeg. Any
 * path starting with /slow pauses after the first 1000 bytes until the resume latch opens. Each
 * test binds the service through its ServiceBinder and runs the helper services it started with
 * StartedServices.run. It then checks the local broadcasts the receiver collects, the cache's item
 * states and the files on disk. The await helper polls a condition while idling the main looper,
 * for results that arrive from background threads.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService as Android runs it: bound through ServiceBinder, its helpers started as services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts received, in arrival order; only the four registered actions
     * arrive here.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Opens once the slow handler has written its first 1000 bytes, which tells the test the
     * download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Releases the slow handler to send the rest; tearDown opens it too, so a paused handler
     * doesn't hold up the server.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full length up front, so the download sees a known total even while the
            // slow path is paused.
            exchange.sendResponseHeaders(200, FileDownloaderTest.BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(FileDownloaderTest.BODY, 0, 1000);
            out.flush();
            if (slow) {
                firstPartSent.countDown();
                try {
                    resume.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(FileDownloaderTest.BODY, 1000, FileDownloaderTest.BODY.length - 1000);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        resume.countDown();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheApi bind(ServiceController<AudioCacheService> controller) {
        // Creates the service and calls onBind directly, receiving the binder as a client in this
        // process would, then unwraps the API it exposes.
        return ((ServiceBinder<AudioCacheApi>) controller.create().get().onBind(new Intent())).getService();
    }

    private AudioCacheApi bind() {
        return bind(Robolectric.buildService(AudioCacheService.class));
    }

    /**
     * Runs the helper services the cache has started, so their work finishes before the next
     * assertion.
     */
    private void runStarted() {
        StartedServices.run(app);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about five seconds, idling the main looper each time so
        // that posted callbacks such as broadcasts are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadEndsInTheCacheWithTheIndexSavedAndLoadedBack() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheApi cache = bind(controller);
        cache.setCacheFileByName("first.json");
        // Runs the work that setting the index file started before the download begins.
        runStarted();
        String uri = base + "track.mp3";
        assertTrue(cache.download(uri));
        // Runs the started download, after which both the downloaded and saved broadcasts are
        // expected.
        runStarted();
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_SAVED));
        String path = cache.getItemPath(uri);
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertEquals(uri, cache.getItemKey(path));
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getCacheItem(uri).status);

        // A second download of a cached URI still returns true, but it starts no service,
        // broadcasts already-in-cache and leaves the foreground state stopped.
        assertTrue(cache.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        controller.destroy();
        runStarted();
        // Registers null for first.json, so the next binding has to read the saved index file
        // instead of reusing a map in memory.
        AudioCacheService.registerCacheMap("first.json", null);
        AudioCacheApi reloaded = bind();
        reloaded.setCacheFileByName("first.json");
        runStarted();
        assertTrue(reloaded.isItemCached(uri));
    }

    @Test
    public void offlineADownloadStartsNothing() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        AudioCacheApi cache = bind(controller);
        // With no active network, download must return false without starting a service or posting
        // a foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheApi cache = bind();
        String uri = base + "slow.mp3";
        cache.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        // Runs the downloader by hand on its own thread, rather than through runStarted, so the
        // test can hold it midway.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        await(() -> cache.getCacheItem(uri).status == CacheItem.CacheItemState.DOWNLOADING);

        cache.cancelDownload(uri);
        // Delivers the cancel intent the cache just started to the downloader while the worker is
        // still blocked.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server send the rest so the blocked worker can finish; the item must end
        // cancelled, with its partial file deleted.
        resume.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheApi cache = bind();
        String uri = base + "track.mp3";
        cache.download(uri);
        runStarted();
        File file = new File(cache.getItemPath(uri));
        assertTrue(file.exists());
        // The deletion finishes later, so the test waits for the deleted broadcast before checking
        // the file.
        assertTrue(cache.deleteItem(uri));
        await(() -> broadcasts.contains(AudioCacheService.BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

    @Test
    public void preloadMergesAnotherIndexFileAndDeletesItButMarksAMissingOne() throws Exception {
        // Writes an index to another file with one URI flagged as cached, for the active index to
        // merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://127.0.0.1/old.mp3", true);
        AudioCacheSaver.write(app, "old.json", old);
        AudioCacheApi cache = bind();
        cache.setCacheFileByName("active.json");
        runStarted();
        cache.preloadFile("old.json");
        runStarted();
        assertTrue(cache.isItemCached("http://127.0.0.1/old.mp3"));
        // The merged file is deleted afterwards, off the main thread, hence the wait.
        await(() -> !app.getFileStreamPath("old.json").exists());

        // A preload of a file that doesn't exist runs once; a second request for it starts no
        // service, so the missing file is remembered.
        cache.preloadFile("gone.json");
        runStarted();
        cache.preloadFile("gone.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherIndexFileIsRecordedThere() throws Exception {
        AudioCacheApi cache = bind();
        cache.setCacheFileByName("before.json");
        runStarted();
        String uri = base + "other.mp3";
        cache.download(uri);
        // Switches index files while the download is still pending; its result is expected in
        // before.json and not in the new active index.
        cache.setCacheFileByName("after.json");
        runStarted();
        assertFalse(cache.isItemTracked(uri));
        assertTrue(AudioCacheLoader.read(app, "before.json").isCached(uri));
        assertTrue(broadcasts.contains(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void pastItsSizeTheMapDeletesTheOldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map of size 2 whose listener records each deletion it reports.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, isDeleted) -> deleted.add(fromUri + " " + isDeleted));
        new File(map.getCacheDirectory()).mkdirs();
        for (String key : new String[]{"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3"}) {
            assertTrue(new File(map.getFilePath(key)).createNewFile());
            map.setFlag(key, true);
            // Sleeps so that each file's cached time differs, which makes the first key clearly
            // the oldest.
            Thread.sleep(2);
        }
        // Flagging the third file pushed the map past two, so only the first file was deleted.
        assertEquals(List.of("http://h/1.mp3 true"), deleted);
        assertFalse(new File(map.getFilePath("http://h/1.mp3")).exists());
        assertFalse(map.isCached("http://h/1.mp3"));
        assertTrue(map.isCached("http://h/2.mp3") && map.isCached("http://h/3.mp3"));
    }
}
