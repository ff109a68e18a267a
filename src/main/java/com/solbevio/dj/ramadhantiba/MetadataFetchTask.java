/*
 * Fetches the SHOUTcast status page from the stream's host and parses its comma-separated counts
 * and song title into a MetadataInfo. doInBackground returns either that MetadataInfo or the
 * IOException or RuntimeException it caught, so the result type alone tells success from failure.
 */
package com.solbevio.dj.ramadhantiba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) at the host and port of a stream uri and delivers it
 * as a MetadataInfo; on failure an Exception (Callback form) or null (TrackInfoListener form).
 */
class MetadataFetchTask extends ProgressRunnable<String> {

    public interface ResultListener {
        void onLoaded(MetadataInfo metadata);

        void onError(String uri, int code);
    }

    private static final int TIMEOUT_MS = 10000;

    MetadataFetchTask(ProgressRunnable.Callback callback) {
        super(callback);
    }

    MetadataFetchTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Keeps only the protocol, host and port of the stream uri and replaces its path. A
            // uri with no explicit port gives -1, which makes the URL use the protocol's default
            // port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // without a browser user agent a SHOUTcast server answers with the audio stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // A non-200 answer becomes an IOException, which the catch below returns as the
                // result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // The size check runs after each read, so up to 1023 bytes past 65536 can be kept.
                // A cancel stops reading, and whatever text was read is still parsed.
                while (!isCancelled() && (n = in.read(buf)) != -1 && out.size() < 65536) {
                    out.write(buf, 0, n);
                }
                return parseStatusPage(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return e;
        }
    }

    /**
     * {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}. Split on the
     * first six commas only, as the song title may hold commas.
     */
    static MetadataInfo parseStatusPage(String html) throws IOException {
        // For example, "<html><body>3,1,10,100,5,128,A - B, Live</body></html>" loses its tags and
        // splits into seven parts, with "A - B, Live" kept whole as the title.
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 6) {
            throw new IOException("Not a status page: " + html);
        }
        MetadataInfo info = new MetadataInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.online = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field is reported as the same IOException as a short page.
            throw new IOException("Not a status page: " + html);
        }
        // With exactly six fields there is no title, so nowPlaying is "".
        info.nowPlaying = parts.length > 6 ? parts[6].trim() : "";
        return info;
    }
}
