/*
 * Downloads a URL from the intent to its target path, sending local broadcasts whose action is
 * BROADCAST plus a state name. The body is streamed into a ".part" file and renamed only when
 * complete. onStartCommand records cancels in the shared cancelRequests map as soon as they
 * arrive. The download loop on the worker thread polls that map between chunks, and the finally
 * block removes an entry once it has applied.
 */
package com.solbevio.dj.ramadhantiba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one remote file per start (one at a time, in order) to TO_PATH and answers AudioCacheService
 * with DOWNLOADING, PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR. Every answer carries the
 * start intent's extras. A CANCEL start is taken at once, so it stops a transfer in progress.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.solbevio.dj.ramadhantiba.FileDownloader.action.CANCEL";

    /**
     * Broadcast action prefix; the state name is appended, so a finished download is sent as
     * BROADCAST + "DOWNLOADED".
     */
    private static final String BROADCAST = "com.solbevio.dj.ramadhantiba.FileDownloader.broadcast.";

    private static final String EXTRA = "com.solbevio.dj.ramadhantiba.extra.";

    /** Latest cancel time per uri; it cancels downloads started at or before it. */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    /**
     * Progress broadcasts go out at most once per 250 ms, plus one final report.
     */
    private static final long PROGRESS_INTERVAL = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread, outside the worker queue, so a cancel is
        // recorded while a download is still running. With no TIMESTAMP extra, the cancel time is
        // the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelRequests.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancels go through the queue too, so the service stops once the last start is handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel intents still pass through the queue but do nothing here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP becomes 0, so any recorded cancel for this URI, whose time is always
        // 0 or more, cancels this download.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            sendResult(intent, "ERROR", "nothing to download");
            return;
        }

        File target = new File(toPath);
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists())
        {
            // Finished files only ever appear under their own name, so this one is complete.
            sendResult(intent, "DOWNLOADED", null);
            return;
        }

        sendResult(intent, "DOWNLOADING", null);

        // Bytes go to the ".part" file, so the target name only ever holds a finished file.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A cancel recorded before connecting ends the download without any network traffic.
            if (isCancelled(uri, timestamp)) {
                sendResult(intent, "CANCELLED", null);
                return;
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
            {
                sendResult(intent, "ERROR", "HTTP " + code + " " + uri);
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Media type parameters are dropped before comparing, so "audio/mpeg; charset=x"
                // becomes "audio/mpeg". The match ignores case.
                String mime = type.split(";")[0].trim();
                for (String bad : unacceptable)
                {
                    if (bad.equalsIgnoreCase(mime))
                    {
                        sendResult(intent, "ERROR", "unacceptable type " + mime + " " + uri);
                        return;
                    }
                }
            }

            // getContentLength returns -1 when the length is unknown, and progress reports pass
            // that value on as-is.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            File dir = target.getParentFile();
            if (dir != null)
                dir.mkdirs();

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Cancellation is checked after each read of up to 8192 bytes, and the chunk
                    // just read is discarded.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always sends a progress report.
                    if (now - lastReport >= PROGRESS_INTERVAL)
                    {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            }

            if (cancelled)
            {
                temp.delete();
                sendResult(intent, "CANCELLED", null);
                return;
            }

            // When the length was unknown, the bytes received are sent as the total, so the final
            // report reads as complete.
            sendProgress(intent, done, total > 0 ? total : done);
            // The old target is deleted first, so an overwrite does not depend on renameTo
            // replacing an existing file.
            target.delete();
            if (!temp.renameTo(target))
                throw new IOException("cannot write " + toPath);

            sendResult(intent, "DOWNLOADED", null);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            sendResult(intent, "ERROR", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            // A cancel entry that covered this download is cleared. An entry older than this start
            // stays in the map.
            Long cancelTime = cancelRequests.get(uri);
            if (cancelTime != null && cancelTime >= timestamp)
                cancelRequests.remove(uri);
        }
    }

    /**
     * A cancel applies when it was recorded at or after this download's start timestamp.
     */
    private static boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelRequests.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void sendProgress(Intent start, long progress, long total)
    {
        Intent intent = result(start, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendResult(Intent start, String name, String errorMessage)
    {
        Intent intent = result(start, name);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent result(Intent start, String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast copies all of the start intent's extras, so receivers can tell which
        // download it is about, for example by its FROM_URI.
        intent.putExtras(start);
        return intent;
    }
}
