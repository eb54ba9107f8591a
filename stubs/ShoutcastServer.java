// Stand-in for a SHOUTcast v1 server: no such server can be had here, so the tests use this one
// as the remote host of live streams (its /7.html status page) and of audio files to download.
package com.dranelix.LaguRepublikOffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves, on 127.0.0.1 and a free port:
 * <ul>
 * <li>/7.html, built from the public fields, as text/html, only to a User-Agent containing
 * "Mozilla"; other clients get a 404 (a real server would send them the stream);</li>
 * <li>the files registered with addFile, with Content-Length, optionally slowly (a delay after
 * each chunk) so that a download can be cancelled midway. A file registered at /7.html is served
 * in place of the built page, to anyone.</li>
 * </ul>
 * Any other path gets a 404.
 */
public class ShoutcastServer {

    /**
     * Unlike a real server, which reports its live listener counts, these fields hold only what
     * the tests set, and serving the page never changes them.
     */
    public volatile int currentListeners = 1;
    public volatile int streamStatus = 1;
    public volatile int peakListeners = 1;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 1;
    public volatile int bitrate = 128;
    public volatile String songTitle = "";

    private final Map<String, ServedFile> files = new ConcurrentHashMap<String, ServedFile>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<String, AtomicInteger>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public ShoutcastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The url of a path on this server, e.g. url("/stream") is "http://127.0.0.1:PORT/stream". */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    public void addFile(String path, byte[] data, String contentType) {
        addFile(path, data, contentType, data.length, 0);
    }

    /** Serves the file chunkSize bytes at a time, waiting delayMillis after each chunk. */
    public void addFile(String path, byte[] data, String contentType, int chunkSize, long delayMillis) {
        files.put(path, new ServedFile(data, contentType, Math.max(1, chunkSize), delayMillis));
    }

    /** How many requests reached the path (whatever the answer was). */
    public int requestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count != null ? count.get() : 0;
    }

    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        AtomicInteger count = requestCounts.get(path);
        if (count == null) {
            requestCounts.putIfAbsent(path, new AtomicInteger());
            count = requestCounts.get(path);
        }
        count.incrementAndGet();

        ServedFile file = files.get(path);
        if (file == null && "/7.html".equals(path)) {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (agent != null && agent.contains("Mozilla")) {
                String body = "<html><body>" + currentListeners + "," + streamStatus + "," + peakListeners
                    + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle
                    + "</body></html>";
                file = new ServedFile(body.getBytes(StandardCharsets.UTF_8), "text/html", Integer.MAX_VALUE, 0);
            }
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        exchange.getResponseHeaders().set("Content-Type", file.contentType);
        exchange.sendResponseHeaders(200, file.data.length > 0 ? file.data.length : -1);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int offset = 0; offset < file.data.length; offset += file.chunkSize) {
                out.write(file.data, offset, Math.min(file.chunkSize, file.data.length - offset));
                out.flush();
                if (file.delayMillis > 0) {
                    Thread.sleep(file.delayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away or the server is closing.
        }
    }

    private static class ServedFile {
        final byte[] data;
        final String contentType;
        final int chunkSize;
        final long delayMillis;

        ServedFile(byte[] data, String contentType, int chunkSize, long delayMillis) {
            this.data = data;
            this.contentType = contentType;
            this.chunkSize = chunkSize;
            this.delayMillis = delayMillis;
        }
    }
}
