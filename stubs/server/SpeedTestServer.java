// Stand-in for the speed-test server (an outside server): a small HTTP server on 127.0.0.1. It
// answers /ping at once, sends /download?bytes=N bytes, and takes /upload's body and counts it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class SpeedTestServer {
    public final HttpServer server;
    /** Bytes received by the last upload. */
    public volatile long uploaded;

    /** Starts the server on the given port; 0 takes a free one. */
    public SpeedTestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ping", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.createContext("/download", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                long bytes = Long.parseLong(query.substring(query.indexOf("bytes=") + 6));
                exchange.sendResponseHeaders(200, bytes);
                byte[] chunk = new byte[16 * 1024];
                try (OutputStream out = exchange.getResponseBody()) {
                    for (long left = bytes; left > 0; left -= chunk.length) {
                        out.write(chunk, 0, (int) Math.min(chunk.length, left));
                    }
                }
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long count = 0;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream in = exchange.getRequestBody()) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        count += n;
                    }
                }
                uploaded = count;
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** The server's base URL. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
