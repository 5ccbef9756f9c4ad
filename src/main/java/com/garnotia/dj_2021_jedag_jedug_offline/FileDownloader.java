/*
 * Runs downloads one intent at a time on the IntentService worker thread and reports each stage as
 * a local broadcast: downloading, progress, downloaded, cancelled or error. onHandleIntent reads
 * the extras and calls downloadFile, which resolves the target file, holds a wifi lock and hands
 * the transfer to FileTransfer.download with a fresh DownloadProgressListener. Cancels arrive
 * through onStartCommand on the main thread, which sets the volatile cancelled flags on both the
 * service and the current listener; onProgress returns that flag to the transfer. Each broadcast
 * copies the extras of the intent that led to it, so receivers can tell which request it belongs
 * to.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Keys for the extras read from the start intent; the broadcasts reuse them when they report
     * back.
     */
    public static final String
            ACTION_CANCEL = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.action.CANCEL",
            EXTRA_ACCEPT_HEADER = "com.example.dj_2021_jedag_jedug_offline.extra.ACCEPT_HEADER",
            EXTRA_ERROR_MESSAGE = "com.example.dj_2021_jedag_jedug_offline.extra.ERROR_MESSAGE",
            EXTRA_FROM_URI = "com.example.dj_2021_jedag_jedug_offline.extra.FROM_URI",
            EXTRA_OVERWRITE = "com.example.dj_2021_jedag_jedug_offline.extra.OVERWRITE",
            EXTRA_PROGRESS_BYTES = "com.example.dj_2021_jedag_jedug_offline.extra.PROGRESS_BYTES",
            EXTRA_TIMESTAMP = "com.example.dj_2021_jedag_jedug_offline.extra.TIMESTAMP",
            EXTRA_TO_PATH = "com.example.dj_2021_jedag_jedug_offline.extra.TO_PATH",
            EXTRA_TOTAL_BYTES = "com.example.dj_2021_jedag_jedug_offline.extra.TOTAL_BYTES",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.dj_2021_jedag_jedug_offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Actions of the local broadcasts sent for each download stage.
     */
    public static final String
            BROADCAST_ERROR = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.broadcast.ERROR",
            BROADCAST_CANCELLED = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.broadcast.CANCELLED",
            BROADCAST_PROGRESS = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.broadcast.PROGRESS",
            BROADCAST_DOWNLOADING = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.example.dj_2021_jedag_jedug_offline.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * after downloadFile returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled; onStartCommand compares it against a cancel's
     * EXTRA_FROM_URI.
     */
    private volatile String fromUri;
    /**
     * Replaced for each download so a cancel can flag the transfer that is running.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Timestamp of the current request, 0 when the intent has none.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the transfer throws an
     * IOException (an error broadcast is sent in that case). The IllegalArgumentException for an
     * unguessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntentExtras) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory target gets a name from the URL, e.g. toPath "/sdcard/Music" with a URL
            // ending in "song.mp3" gives "/sdcard/Music/song.mp3".
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
            // then still sends DOWNLOADED for it.
            if (!overwrite && toFile.exists()) {
                // no need to download again
                return toFile;
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // prevent the wifi from switching off during the download
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally drops the lock
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // wifi lock not supported on this device
                        e.printStackTrace();
                    }
                }

                String toPathAbsolute = toFile.getAbsolutePath();

                // send broadcast to notify download started
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Original extras go in first so the FROM_URI and TO_PATH put after them win;
                // TO_PATH becomes the absolute resolved file path.
                if (originalIntentExtras != null) intent.putExtras(originalIntentExtras.getExtras());
                intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPathAbsolute);
                broadcastManager.sendBroadcast(intent);

                // Published to the field before the transfer starts so onStartCommand and
                // onDestroy can flag it while download blocks this thread.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntentExtras));
                FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return toFile;

            } catch (IOException e) {
                e.printStackTrace();
                // No rethrow: control falls through to the null return, which onHandleIntent reads
                // as no success broadcast.
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntentExtras);

            } finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntentExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntentExtras != null) intent.putExtras(originalIntentExtras.getExtras());
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntentExtras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntentExtras != null) intent.putExtras(originalIntentExtras.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so the transfer and the check after
        // downloadFile both see the stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH),
               acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // fromUri may be null in this error broadcast.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins over a finished file: CANCELLED is sent instead of DOWNLOADED.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Null here means an error broadcast was already sent inside downloadFile.
        if (toFile != null) {
            // This local shadows the field and holds the field's current value.
            String fromUri = this.fromUri,
                   toPathAbsolute = toFile.getAbsolutePath();

            // send broadcast to notify download succeeded
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPathAbsolute);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String extraFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long extraTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or it is not older than the running
                // request; e.g. running timestamp 100 and cancel 90 gives false, so the cancel is
                // ignored.
                boolean applies = extraTimestamp == 0 || timestamp == 0 || extraTimestamp >= timestamp;
                // A cancel with no URI stops whatever is running; an empty URI never matches;
                // otherwise it must name the current URI and pass the timestamp check.
                if (extraFromUri == null || (extraFromUri.length() > 0 && extraFromUri.equals(fromUri) && applies)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on and queued like any other intent; onHandleIntent
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets size and progress callbacks from FileTransfer, turns them into PROGRESS broadcasts and
     * tells the transfer when to stop.
     */
    final class DownloadProgressListener implements FileTransfer.ProgressCallback {

        /**
         * Set from the service's cancel paths; read on the worker thread in onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, at least 2 MB: 100 MB gives 5 MB, 10 MB gives 0.5 MB so 2
            // MB is used, and 0 before setTotalBytes gives 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5%, min 2MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // True asks the transfer to stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
