/*
 * The server binds to port 0, so the system picks a free loopback port, and base records it. Each
 * request is counted under its path, and the file is then streamed from the test resources under
 * /media/, or a 404 is sent if no such resource exists. Tests replace slowGate to decide when held
 * slow/ responses may finish.
 */
package com.garnodor.dmsplus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves the test media from 127.0.0.1; /slow/ paths send 64 KB and hold the second half until let go. */
final class MediaServer {
    private static MediaServer instance;

    /**
     * Keys are getPath without its leading slash, so the query is dropped: slow/a?trim=5 is
     * counted under slow/a.
     */
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * It is volatile because tests replace the latch from their own thread; each held request
     * waits on whichever latch is current when it reaches await.
     */
    volatile CountDownLatch slowGate = new CountDownLatch(1);
    private final String base;

    private MediaServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("slow/")) {
                    // The full length of 65536 is declared first, and the two 32768-byte halves
                    // make it up.
                    exchange.sendResponseHeaders(200, 65536);
                    out.write(new byte[32768]);
                    out.flush();
                    // The timeout result is ignored, so the second half is sent after 20 s at
                    // most, even if the latch is never counted down.
                    slowGate.await(20, TimeUnit.SECONDS);
                    out.write(new byte[32768]);
                    return;
                }
                InputStream in = MediaServer.class.getResourceAsStream("/media/" + path);
                if (in == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                out.write(body);
            } catch (InterruptedException | IOException e) {
                // The player closed the connection, or the test ended.
            }
        });
        // A cached pool gives each request its own thread, so a held slow response does not delay
        // other files.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * It is synchronized so that concurrent first calls still create only one server.
     */
    static synchronized MediaServer get() throws IOException {
        if (instance == null) {
            instance = new MediaServer();
        }
        return instance;
    }

    String url(String path) {
        return base + path;
    }

    int requestsFor(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }
}
