package com.mivorio.dev137436.app215343;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intents run one at a time on a worker thread, while CANCEL arrives through onStartCommand on the
 * main thread, so the flags shared between the two are volatile.
 */
public class FileDownloader extends IntentService {

  /**
   * Broadcasts PROGRESS for one source URI. Its onProgress result tells the downloader whether to
   * stop.
   */
  private final class ProgressReporter implements HttpDownloader.ProgressCallback {

    volatile boolean cancelled;
    private String fromUri;
    private long bytesDownloaded;

    ProgressReporter(String uri) {
      fromUri = uri;
    }

    @Override
    public final void addBytes(long n) {
      bytesDownloaded += n;
    }

    @Override
    public final boolean onProgress(long progressBytes) {

      // Once cancelled, no more progress broadcasts go out, and returning true ends the download.
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215343.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES carries the running sum passed to addBytes, not the progressBytes argument.
        intent.putExtra("com.mivorio.dev137436.app215343.extra.TOTAL_BYTES", bytesDownloaded);
        FileDownloader.this.sendBroadcast(intent);
      }

      return cancelled;
    }
  }


  /**
   * Set by onStartCommand or onDestroy and never reset for the life of this instance.
   */
  private volatile boolean cancelled;

  // Only one download is tracked at a time.
  private volatile String sourceUri;

  /**
   * Replaced for each download. The cancel paths set its flag so the next progress callback stops
   * the transfer.
   */
  volatile ProgressReporter listener;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Downloads a file to the specified path, broadcasting progress while holding a WiFi lock.
   * If the path is a directory, a filename is guessed from the source URL. Returns null if the
   * download fails.
   */
  private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteIfExists) {

    if (fromUri == null || toPath == null) {
      return null;
    }

    File toFile = new File(toPath);

    // Check to see if the passed-in path is actually a directory.

    if (toFile.isDirectory()) {

      // If toPath is indeed a directory, attempt to guess a filename
      // from the source URL.

      String filename = URLUtil.guessFileName(fromUri, null, null);

      // The IllegalArgumentException is not caught by the IOException handler below, so it
      // propagates out of onHandleIntent with no ERROR broadcast.
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      } else {
        toFile = new File(toFile, filename);
      }
    }

    // If we aren't allowed to overwrite this file, just return if
    // it already exists.

    if (!overwriteIfExists && toFile.exists()) {
      // An existing file is returned without any download, and the caller then broadcasts
      // DOWNLOADED for it.
      return toFile;
    }

    // Create a lock that will allow download to continue while screen is turned off.

    WifiManager.WifiLock wifiLock = null;

    try {

      WifiManager wifiManager = (WifiManager) FileDownloader.this.getSystemService(Context.WIFI_SERVICE);
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

      String outputFilename = null;

      if (wifiLock != null) {

        // Without reference counting, the single release in the finally block frees the lock no
        // matter how it was acquired.
        wifiLock.setReferenceCounted(false);

        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          // Acquiring the lock is best-effort.
          e.printStackTrace();
        }
      }

      try {

        outputFilename = toFile.getAbsolutePath();

        // Broadcast that download is starting.

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", outputFilename);
        sendBroadcast(intent);

        // Download the file. Progress will be published as the download proceeds.
        // The download is cancelled when the listener's onProgress() returns true.

        listener = new ProgressReporter(fromUri);

        if (fromUri == null) {
          throw new IllegalArgumentException("spec cannot be null");
        }

        HttpURLConnection connection = HttpDownloader.open(fromUri, acceptHeader, null, 30000, 60000);

        if (connection != null) {
          if (unacceptableMimeTypes == null || !HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
            HttpDownloader.download(connection, toFile, listener);
          } else {
            // FileNotFoundException is an IOException, so the catch below reports it as an ERROR
            // broadcast and returns null.
            throw new FileNotFoundException("Unacceptable content-type.");
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        broadcastError(fromUri, e.getMessage());
        // The finally block still runs on this return, so the WiFi lock is released.
        return null;
      }

    } finally {

      // Need to ensure we release any acquired wifi lock
      // when exiting from the method.

      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return toFile;
  }

  private void broadcastCancelled(String fromUri) {

    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.CANCELLED");
    intent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", fromUri);

    // This Category facilitates reception due to any options specified for receiving this broadcast
    // by android.content.Context.registerReceiver() or android.content.BroadcastReceivers specified
    // in the manifest of an application.

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage) {

    Intent intent = new Intent();

    intent.setAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.ERROR");

    // This Category facilitates reception due to any options specified for receiving this broadcast
    // by android.content.Context.registerReceiver() or android.content.BroadcastReceivers specified
    // in the manifest of an application.

    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev137436.app215343.extra.ERROR_MESSAGE", errorMessage);

    sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {

    // Stops a running download at its next progress callback and makes onHandleIntent report
    // CANCELLED.
    cancelled = true;

    if (listener != null) {
      listener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // onStartCommand has already handled a CANCEL; it is queued only so that the service stops
    // once the queue is empty.
    if ("com.mivorio.dev137436.app215343.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }

    // Kept in a field so a CANCEL intent handled on the main thread can match it against the
    // current download.
    sourceUri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");
    String toPath = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app215343.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwriting is the default when the extra is absent.
    boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev137436.app215343.extra.OVERWRITE", true);

    if (sourceUri == null || toPath == null) {
      broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
    } else {

      File outputFile = downloadToFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteIfExists);

      // Checked before the result, so a cancelled download never reports DOWNLOADED, even when a
      // file was returned.
      if (cancelled) {
        broadcastCancelled(sourceUri);
      } else if (outputFile != null) {

        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", false);

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev137436.app215343.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.mivorio.dev137436.app215343.extra.FROM_URI", sourceUri);
        downloadedIntent.putExtra("com.mivorio.dev137436.app215343.extra.TO_PATH", outputFile.getAbsolutePath());
        downloadedIntent.putExtra("com.mivorio.dev137436.app215343.extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloadedIntent);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread before the intent is queued, so a cancel takes effect while a
    // download is still in progress.
    if (intent != null) {
      String action = intent.getAction();

      if (action != null && action.equals("com.mivorio.dev137436.app215343.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app215343.extra.FROM_URI");

        // A null FROM_URI cancels whatever is running. An empty string never matches. Any other
        // value must equal the current sourceUri.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
          cancelled = true;
          if (listener != null) {
            listener.cancelled = true;
          }

          // Reports the URI of the current download, not the one in the cancel request.
          broadcastCancelled(sourceUri);
          stopSelf();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
