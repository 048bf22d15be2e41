/*
 * Downloads files over HTTP one request at a time on the IntentService worker thread and reports
 * each stage through local broadcasts that copy the request's extras. onHandleIntent reads a
 * request into shared fields, and downloadFile resolves the target file, holds a wifi lock and
 * streams through HttpDownloads while a DownloadProgressTracker sends progress. Cancel requests
 * are handled in onStartCommand on the main thread, which sets the volatile cancel flags that the
 * tracker and onHandleIntent read later. onCreate must run before any broadcast because it sets
 * broadcastManager.
 */
package com.mivorio.dev137436.app445421;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the request in progress: written on the worker thread and compared on the main thread
     * by onStartCommand, hence volatile.
     */
    private volatile String sourceUri;
    /**
     * Set from the main thread by onStartCommand or onDestroy and read by onHandleIntent after
     * downloadFile returns; nothing here resets it.
     */
    private volatile boolean cancelled;
    /**
     * TIMESTAMP extra of the current request, 0 when absent; a cancel carrying an earlier nonzero
     * timestamp does not match.
     */
    private volatile long startTimestamp;
    /** Set when onStartCommand has already broadcast CANCELLED for the download. */
    private volatile boolean cancelReported;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Listener handed to HttpDownloads.download for one request; each progress callback broadcasts
     * and returns the cancel flag to the download code.
     */
    final class DownloadProgressTracker implements HttpDownloads.DownloadListener {
        private String sourceUri;
        private Intent requestIntent;
        /**
         * Written from the main thread while the worker thread reads it in onProgress.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, which makes the interval fall back to the 2 MB
         * floor.
         */
        private long totalBytes;

        DownloadProgressTracker(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getProgressInterval() {
            // return a number that is at least 2MB, or 5% of the total size
            // This minimizes overhead
            return Math.max((int)((double)totalBytes * 0.05d), 1048576*2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned on
            // every later call.
            if (!cancelled) {
                broadcastProgress(sourceUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Replaced for each download so onStartCommand and onDestroy can flag the running transfer; it
     * is left set after the download ends.
     */
    volatile DownloadProgressTracker activeTracker;

    /**
     * Returns the target file on success or when an existing file is kept, and null for null
     * arguments or an IOException, which is reported as ERROR first. An IllegalArgumentException
     * for an unguessable name is not caught here.
     */
    private File downloadFile(String sourceUri, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent requestIntent) {
        if (sourceUri == null || destPath == null) {
            return null;
        }

        // determine destination path
        File destFile = new File(destPath);
        if (destFile.isDirectory()) {
            // destPath is a directory, use filename from uri
            String guessedFilename = URLUtil.guessFileName(sourceUri, null, null);
            if (guessedFilename != null) {
                destFile = new File(destFile, guessedFilename);
            }
            else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // short-circuit if file exists and we're not going to overwrite it
        if (!overwriteExisting && destFile.exists()) {
            // No DOWNLOADING broadcast is sent in this case; the caller goes straight to
            // DOWNLOADED.
            return destFile;
        }

        // hold wifi lock in order to remain active while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex) {
                    // Failing to acquire only logs; the download continues without the lock.
                    ex.printStackTrace();
                }
            }

            // notify we're starting the download
            String absoluteDestPath = destFile.getAbsolutePath();
            // The absolute path is sent, so listeners get the resolved file name even when a
            // directory was requested.
            broadcastDownloading(sourceUri, absoluteDestPath, requestIntent);

            // and do the download
            activeTracker = new DownloadProgressTracker(sourceUri, new Intent(requestIntent));
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloads.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // refuse content types the caller does not accept
                if (unacceptableMimeTypes != null && HttpDownloads.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below turns this into
                    // an ERROR broadcast and a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloads.download(connection, destFile, activeTracker);
            }

            return destFile; // downloaded file
        }
        catch (IOException e) {
            e.printStackTrace();
            // The message may be null; it is passed on as is.
            broadcastError(sourceUri, e.getMessage(), requestIntent);
        }
        finally {
            // Runs on every exit, including exceptions this method does not catch.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null; // failed downloading
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread after stopSelf or when the queue empties; flagging the
        // tracker makes a transfer still running on the worker thread stop broadcasting and report
        // cancellation.
        cancelled = true;
        if (activeTracker != null) {
            activeTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; here they only pass through the queue.
        if ("com.mivorio.dev137436.app445421.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without this early return, a cancel intent would reach the parameter check below and
            // broadcast ERROR.
            return;
        }
        sourceUri = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");
        // Default 0 turns off the timestamp comparison in onStartCommand.
        startTimestamp = intent.getLongExtra("com.mivorio.dev137436.app445421.extra.TIMESTAMP", 0);
        String destPath = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app445421.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means an existing file is replaced.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev137436.app445421.extra.OVERWRITE", true);

        if (sourceUri == null || destPath == null) {
            // Reported before any DOWNLOADING broadcast, so listeners can see ERROR with no prior
            // stage.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked after the download returns, so a cancelled request never gets DOWNLOADED even if
        // a file came back. A cancel that onStartCommand has reported is not reported again.
        if (cancelled) {
            if (!cancelReported) {
                broadcastCancelled(sourceUri, intent);
            }
            return;
        }

        // notify that we're done with the download
        if (downloadedFile != null) {
            broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloading(String sourceUri, String destPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        // Put after copying the request extras, so these values override any FROM_URI or TO_PATH
        // from the request.
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String sourceUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", sourceUri);
        // Both values are longs; TOTAL_BYTES is 0 until the tracker has been given a size.
        intent.putExtra("com.mivorio.dev137436.app445421.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String sourceUri, String destPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", sourceUri);
        // As in DOWNLOADING, this is the absolute path of the resolved file.
        intent.putExtra("com.mivorio.dev137436.app445421.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev137436.app445421.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app445421.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may come without extras.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        // From onStartCommand this is the URI being downloaded, not the cancel's own URI, and it
        // is null if no request has been handled yet.
        intent.putExtra("com.mivorio.dev137436.app445421.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev137436.app445421.FileDownloader.action.CANCEL")) {
                    String sourceUri = intent.getStringExtra("com.mivorio.dev137436.app445421.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev137436.app445421.extra.TIMESTAMP", 0);

                    boolean timestampMatches = true;
                    // Example: a cancel stamped 100 against a download started at 200 is older and
                    // does not match; if either value is 0 the check passes.
                    if (timestamp != 0 && startTimestamp != 0 && timestamp < startTimestamp) {
                        timestampMatches = false;
                    }

                    // cancel if no url was given, or if the downloading url matches the request
                    if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && timestampMatches)) {
                        // Written before cancelled: volatile ordering means that once
                        // onHandleIntent sees cancelled it also sees this flag and does not
                        // broadcast CANCELLED twice.
                        cancelReported = true;
                        cancelled = true;
                        if (activeTracker != null) {
                            activeTracker.cancelled = true;
                        }
                        broadcastCancelled(this.sourceUri, intent);
                        // stopSelf without an id stops the whole service, so onDestroy runs and
                        // the requests still queued behind this one are dropped.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are passed on too, so the queue ends the service after them as after any
        // request; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
