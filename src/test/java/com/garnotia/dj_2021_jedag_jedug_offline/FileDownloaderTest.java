/*
 * Tests FileDownloader against a JDK HttpServer on a free local port, collecting the service's
 * local broadcasts into a list. There are three endpoints: a full audio body, an HTML page with an
 * .mp3 name, and a slow one that sends 1000 bytes and then blocks on the resume latch. Tests start
 * the service through Robolectric controllers or call onHandleIntent on their own thread, then
 * poll with await, which idles the main looper so that queued broadcasts are delivered. The
 * firstPartSent and resume latches tie the slow endpoint to the cancel test, and tearDown releases
 * resume so that a blocked handler can finish before the server stops.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 300,000 bytes, refilled in setUp with (byte) i, so they repeat a 256-value pattern and
     * assertArrayEquals catches a chunk written at the wrong offset.
     */
    static final byte[] BODY = new byte[300_000];
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private File dir;
    /**
     * Counts requests to /music/track.mp3, which shows that the second download in the first test
     * made no request.
     */
    private int served;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/track.mp3", exchange -> {
            served++;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length lets the client know the total, which the progress broadcast's
            // EXTRA_TOTAL_BYTES must report.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        // The name ends in .mp3 but the type is text/html, so only a MIME type check can reject
        // it.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // Declares the full length but writes only the first 1000 bytes, flushes so the client
            // can read them, signals firstPartSent, and then waits up to 10 seconds on resume
            // before sending the rest.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 1000);
            out.flush();
            firstPartSent.countDown();
            try {
                resume.await(10, TimeUnit.SECONDS);
                out.write(BODY, 1000, BODY.length - 1000);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        // Base URL with the port the system chose.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = Files.createTempDirectory("downloads").toFile();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        // A broadcast that carries CATEGORY_DEFAULT only matches a filter that lists it;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing resume lets a slow handler that is still blocked finish; stop(0) does not wait
        // for open exchanges.
        resume.countDown();
        server.stop(0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private Intent download(String uri, String toPath) {
        Intent intent = new Intent(context(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        return intent;
    }

    private IntentServiceController<FileDownloader> start(Intent intent) {
        // Builds and creates the service and sends the intent with start id 1; the outcome is read
        // from the collected broadcasts.
        return Robolectric.buildIntentService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds. The looper is idled before each scan so
        // that broadcasts posted by LocalBroadcastManager get delivered. Returns the first match
        // in arrival order and fails with every broadcast seen so far.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " in " + broadcasts);
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileNameAndKeepsAnExistingFile() throws Exception {
        start(download(base + "/music/track.mp3", dir.getPath()));
        // A target that is a folder takes the URL's last path segment, so .../music/track.mp3 into
        // dir is saved as dir/track.mp3, and its absolute path comes back in EXTRA_TO_PATH.
        Intent done = await(FileDownloader.BROADCAST_DOWNLOADED);
        File file = new File(dir, "track.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(received(FileDownloader.BROADCAST_DOWNLOADING));
        // Broadcasts stay in the list until cleared, so the progress one can still be found after
        // DOWNLOADED.
        Intent progress = await(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        broadcasts.clear();
        Intent again = download(base + "/music/track.mp3", file.getPath());
        // The file already exists and overwrite is off: served stays at 1 and no DOWNLOADING is
        // sent, yet DOWNLOADED is still reported.
        again.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(again);
        await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(1, served);
        assertFalse(received(FileDownloader.BROADCAST_DOWNLOADING));
    }

    @Test
    public void badAnswersEndInErrorWithTheirMessageAndLeaveNoFile() throws Exception {
        File missing = new File(dir, "missing.mp3");
        // No context is registered for /missing.mp3, so the server answers 404; the error must
        // name the code and leave no partial file.
        start(download(base + "/missing.mp3", missing.getPath()));
        assertTrue(await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(missing.exists());

        broadcasts.clear();
        File page = new File(dir, "page.mp3");
        Intent intent = download(base + "/page.mp3", page.getPath());
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // The server sends text/html; charset=utf-8, so the check must match text/html despite the
        // charset parameter.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        start(intent);
        assertTrue(await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());
        assertFalse(received(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void missingPathIsAnInvalidParameterError() throws Exception {
        // A null target path must produce the invalid-parameters string as the error message.
        start(download(base + "/music/track.mp3", null));
        assertEquals(context().getString(R.string.error_invalid_parameters),
                await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aCancelForNoRunningDownloadIsDroppedWithNoError() throws Exception {
        // This cancel names a URI that is not downloading. The real download is then sent with
        // start id 2 to the same instance and must still finish with no error.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context(), FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3");
        FileDownloader service = start(cancel).get();
        service.onStartCommand(download(base + "/music/track.mp3", dir.getPath()), 0, 2);
        await(FileDownloader.BROADCAST_DOWNLOADED);
        assertFalse(received(FileDownloader.BROADCAST_ERROR));
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelledWithNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        File file = new File(dir, "slow.mp3");
        // The service is created but not started, so the test decides which thread runs the
        // download.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Android hands the intent to onHandleIntent on the service's worker thread.
        Thread worker = new Thread(() -> service.onHandleIntent(download(uri, file.getPath())));
        worker.start();
        // The first 1000 bytes are sent and a progress broadcast has arrived, so the download is
        // under way when the cancel comes.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        await(FileDownloader.BROADCAST_PROGRESS);

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context(), FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        // The cancel arrives through onStartCommand on the test thread while the worker is still
        // inside onHandleIntent.
        service.onStartCommand(cancel, 0, 2);
        // Sending the rest lets the worker's read go on and see the cancel; join waits up to 10
        // seconds.
        resume.countDown();
        worker.join(10000);
        await(FileDownloader.BROADCAST_CANCELLED);
        assertFalse(file.exists());
        assertFalse(received(FileDownloader.BROADCAST_DOWNLOADED));
    }
}
