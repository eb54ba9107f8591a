/*
 * Runs downloads as an IntentService: onStartCommand runs on the main thread and only marks uris
 * in two concurrent sets, while onHandleIntent runs each queued start in turn on the service's
 * worker thread. The download streams the response into a ".part" file and renames it to TO_PATH
 * only when it is complete. The read loop polls cancelledUris, so a cancel reaches a download
 * already in progress, and onHandleIntent's finally clears both marks for that uri. Progress and
 * results go out as local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, through the temp file TO_PATH + ".part".
 * Every broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * Intents with this action only mark a cancel; they never start a download.
     */
    private static final String ACTION_CANCEL = "com.dranelix.LaguRepublikOffline.FileDownloader.action.CANCEL";
    /**
     * A state name is appended to form the action, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.dranelix.LaguRepublikOffline.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, read as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.dranelix.LaguRepublikOffline.extra.";
    /**
     * Minimum uptime gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Uris started and not finished yet. */
    private final Set<String> pendingUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Pending uris asked to stop; the read loop checks this. */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * A cancel is marked here, on the main thread, so it is not queued behind the download it
     * stops. A cancel for a uri that is not pending is answered with CANCELLED at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Only a pending uri has a download that will later check the cancel mark.
            if (pendingUris.contains(fromUri)) {
                cancelledUris.add(fromUri);
            } else {
                send(createBroadcast("CANCELLED", intent));
            }
        } else {
            // Marked before the start is queued, so a cancel sent while it still waits finds it
            // pending.
            pendingUris.add(fromUri);
        }
        // The cancel is queued as well (onHandleIntent ignores it) so the service stops after the
        // last start it was given.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already handled in onStartCommand; here they only count as a finished
        // start.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, fromUri);
        } finally {
            // Runs even when download throws, so a stale cancel mark cannot stop a later start of
            // the same uri.
            pendingUris.remove(fromUri);
            cancelledUris.remove(fromUri);
        }
    }

    private void download(Intent intent, String fromUri) {
        // The cancel came while this start was queued behind another download, so no connection is
        // made.
        if (cancelledUris.contains(fromUri)) {
            send(createBroadcast("CANCELLED", intent));
            return;
        }
        send(createBroadcast("DOWNLOADING", intent));

        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target counts as done unless the OVERWRITE extra is true; it defaults to
        // false.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(createBroadcast("DOWNLOADED", intent));
            return;
        }
        // The target only appears by rename, so a half-written file never sits at TO_PATH.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(fromUri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx code: 206 / 100 is 2, while 304 / 100 is 3 and is
            // reported as an error.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String mimeType = getMimeType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Entries must be lower case without parameters to match, so "text/html" matches a
            // header of "Text/HTML; charset=utf-8".
            if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                return;
            }

            // This is -1 when the server sends no length, and then the completeness check below is
            // skipped.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            boolean cancelled = false;
            // Creates the missing parent directories so FileOutputStream can open the temp file.
            temp.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                // Starting at zero lets the first chunk be reported whenever uptime is at least
                // the interval.
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and a stop takes
                    // effect within one read.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // With chunks arriving 200 and 600 ms after the last report, only the 600 ms
                    // one is broadcast.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent li = createBroadcast("PROGRESS", intent);
                        li.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        li.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(li);
                    }
                }
            } finally {
                // The streams are closed even when a read or write fails, before the temp file is
                // renamed or deleted.
                out.close();
                in.close();
            }

            if (cancelled) {
                temp.delete();
                send(createBroadcast("CANCELLED", intent));
            } else if (totalBytes >= 0 && progressBytes != totalBytes) {
                temp.delete();
                sendError(intent, "Incomplete download (" + progressBytes + " of " + totalBytes + " bytes): " + fromUri);
            } else if (!temp.renameTo(target)) {
                temp.delete();
                sendError(intent, "Unable to write " + target.getPath());
            } else {
                send(createBroadcast("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Covers failures of connect, read, write and close; the message is the exception's
            // toString.
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    /**
     * The request is only sent at getResponseCode; a stall past either timeout throws
     * SocketTimeoutException, an IOException, which becomes ERROR.
     */
    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /** The type/subtype of a Content-Type header, lower case; null for none. */
    private static String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // For example " Audio/MPEG ; charset=x" gives "audio/mpeg".
        int end = contentType.indexOf(';');
        return ((end >= 0) ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    private Intent createBroadcast(String name, Intent started) {
        Intent li = new Intent(BROADCAST + name);
        li.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every start extra lets a receiver match the broadcast to its download by
        // FROM_URI or TO_PATH.
        li.putExtras(started.getExtras());
        return li;
    }

    private void sendError(Intent started, String message) {
        Intent li = createBroadcast("ERROR", started);
        li.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(li);
    }

    private void send(Intent li) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(li);
    }
}
