package renlevo.dutacristian;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on localhost for the tests: each path serves fixed bytes with a content type
 * and status. A positive delay makes a body arrive slowly, in 1 KiB pieces, so that a test can
 * cancel a transfer while it runs. Unknown paths answer 404.
 */
final class LocalServer implements AutoCloseable {

    private static final class Page {
        final int status;
        final String type;
        final byte[] body;
        final long delayPerKilobyteMillis;

        Page(int status, String type, byte[] body, long delayPerKilobyteMillis) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.delayPerKilobyteMillis = delayPerKilobyteMillis;
        }
    }

    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on the given port, or on any free port when it is 0. */
    LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Page page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                page = new Page(404, "text/plain", "not found".getBytes(), 0);
            }
            exchange.getResponseHeaders().set("Content-Type", page.type);
            exchange.sendResponseHeaders(page.status, page.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int offset = 0; offset < page.body.length; offset += 1024) {
                    out.write(page.body, offset, Math.min(1024, page.body.length - offset));
                    out.flush();
                    if (page.delayPerKilobyteMillis > 0) {
                        Thread.sleep(page.delayPerKilobyteMillis);
                    }
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    LocalServer() throws IOException {
        this(0);
    }

    LocalServer serve(String path, String type, byte[] body) {
        return serve(path, 200, type, body, 0);
    }

    LocalServer serve(String path, int status, String type, byte[] body, long delayPerKilobyteMillis) {
        pages.put(path, new Page(status, type, body, delayPerKilobyteMillis));
        return this;
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
