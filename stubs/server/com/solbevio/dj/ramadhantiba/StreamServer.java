/*
 * STAND-IN: this class stands in for the stream (SHOUTcast-style) server that the app's track data
 * addresses on localhost (http://localhost:8765). It is not part of the app.
 *
 *   /stream   a live mp3 stream: stream.mp3 from the folder, sent in a loop at its own bitrate
 *   /7.html   the SHOUTcast v1 status page, answered from the server's own live state:
 *             <html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>
 *   /<name>   any other file of the folder, as plain HTTP (remote_track.mp3, remote_list.m3u ...)
 *
 * JDK only. Start: java stubs/server/com/solbevio/dj/ramadhantiba/StreamServer.java [port] [folder]
 * (defaults 8765 and stubs/server/files). Tests use new StreamServer(port, folder).start() / stop().
 */
package com.solbevio.dj.ramadhantiba;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    public static final int MAX_LISTENERS = 32;
    private static final String STREAM_FILE = "stream.mp3";

    private final int port;
    private final File folder;
    private final Set<String> uniqueAddresses = new HashSet<>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners;
    private int peakListeners;

    public StreamServer(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stream-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html; charset=UTF-8", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(folder, path.substring(1));
                if (path.length() > 1 && f.isFile() && folder.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
                    send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The SHOUTcast v1 status line, from the live state. */
    synchronized String statusPage() {
        File f = new File(folder, STREAM_FILE);
        // Status here is 1 whenever stream.mp3 is a readable file; on a SHOUTcast server this
        // field reflects whether a source is connected, and the title here comes from the file's
        // ID3 tag rather than from source metadata.
        int status = f.isFile() ? 1 : 0;
        int bitrate = 0;
        String title = "";
        if (status != 0) {
            try {
                byte[] data = Files.readAllBytes(f.toPath());
                bitrate = bitrate(data);
                title = songTitle(data, f.getName());
            } catch (IOException e) {
                status = 0;
            }
        }
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueAddresses.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(HttpExchange ex) throws IOException {
        File f = new File(folder, STREAM_FILE);
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "no stream".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        int kbps = bitrate(data);
        synchronized (this) {
            if (currentListeners >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "server full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", "Stand-in stream");
            ex.getResponseHeaders().set("icy-br", String.valueOf(kbps));
            // The stub ignores an Icy-MetaData request header and sends neither icy-metaint nor
            // inline metadata blocks, unlike a SHOUTcast server, which interleaves title metadata
            // when a client asks for it.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // send at the file's bitrate, in 100 ms slices, looping over the file
            int slice = Math.max(1, (kbps > 0 ? kbps : 128) * 1000 / 8 / 10);
            int pos = 0;
            while (running) {
                int n = Math.min(slice, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = (pos + n) % data.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // listener went away or server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** "Artist - Title" from the ID3v2 tag (TPE1/TIT2), else the file name without its extension. */
    static String songTitle(byte[] d, String fileName) {
        String title = null, artist = null;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            int ver = d[3];
            int end = Math.min(d.length, 10 + syncsafe(d, 6));
            int p = 10;
            while (p + 10 <= end && d[p] != 0) {
                String id = new String(d, p, 4, StandardCharsets.ISO_8859_1);
                int size = ver >= 4 ? syncsafe(d, p + 4)
                        : ((d[p + 4] & 0xff) << 24) | ((d[p + 5] & 0xff) << 16) | ((d[p + 6] & 0xff) << 8) | (d[p + 7] & 0xff);
                if (size <= 0 || p + 10 + size > end) break;
                if (id.equals("TIT2")) title = text(d, p + 10, size);
                if (id.equals("TPE1")) artist = text(d, p + 10, size);
                p += 10 + size;
            }
        }
        if (title == null || title.isEmpty()) {
            int dot = fileName.lastIndexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }
        return artist == null || artist.isEmpty() ? title : artist + " - " + title;
    }

    private static int syncsafe(byte[] d, int p) {
        return ((d[p] & 0x7f) << 21) | ((d[p + 1] & 0x7f) << 14) | ((d[p + 2] & 0x7f) << 7) | (d[p + 3] & 0x7f);
    }

    private static String text(byte[] d, int p, int size) {
        String cs;
        switch (d[p]) {
            case 1: cs = "UTF-16"; break;
            case 2: cs = "UTF-16BE"; break;
            case 3: cs = "UTF-8"; break;
            default: cs = "ISO-8859-1";
        }
        return new String(d, p + 1, size - 1, java.nio.charset.Charset.forName(cs)).replace("\0", "").trim();
    }

    /** Bitrate in kbps of the first MPEG-1/2 layer III frame after any ID3v2 tag, 0 if none. */
    static int bitrate(byte[] d) {
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        int p = d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3' ? 10 + syncsafe(d, 6) : 0;
        for (; p + 3 < d.length; p++) {
            if ((d[p] & 0xff) == 0xff && (d[p + 1] & 0xe0) == 0xe0 && (d[p + 1] & 0x06) == 0x02) {
                int idx = (d[p + 2] & 0xf0) >> 4;
                return (d[p + 1] & 0x18) == 0x18 ? v1[idx] : v2[idx];
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/files");
        new StreamServer(port, folder).start();
        System.out.println("Stream server stand-in on http://localhost:" + port + "/ (folder " + folder + ")");
    }
}
