// Stand-in for the SDK's data endpoint (the "data" URL of the API key): a small HTTP server on
// 127.0.0.1 that answers 200 to each POST and records the bodies it receives.
// Run: java server.DataServer PORT (0 = a free port); it prints its URL and each body.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public DataServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                System.out.println("Data endpoint received: " + body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DataServer server = new DataServer(Integer.parseInt(args[0]));
        System.out.println("Data endpoint: " + server.url());
    }
}
