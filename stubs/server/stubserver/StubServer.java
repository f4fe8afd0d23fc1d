// Stand-in for the app's route, statistics, icon and review servers, which can't be had here.
// It listens on loopback; the app reaches it through the http.proxyHost/http.proxyPort settings,
// so every URL the app builds arrives here whatever host it names.
// GET serves the file of that path from stubs/server/www (routes.txt, ic/1/NAME.png), 404 when there is none;
// POST records the form that was posted (statistics code, review). Each request is printed and queued.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StubServer {

    private static final File DIR = new File("stubs/server/www");

    /** One request that the server handled: the host it was meant for, its path and its posted form. */
    public static class Request {
        public final String method, host, path;
        public final Map<String, String> form = new HashMap<>();

        Request(String method, String host, String path) {
            this.method = method;
            this.host = host;
            this.path = path;
        }
    }

    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** Starts the server on a free loopback port. */
    public StubServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context on "/" catches every path.
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // A proxied request carries the absolute URL, so the host comes from it; a direct request
        // names it only in the Host header.
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        Request request = new Request(exchange.getRequestMethod(), host, uri.getPath());
        byte[] body = new byte[0];
        int status = 200;
        if (request.method.equals("POST")) {
            try (InputStream in = exchange.getRequestBody()) {
                // Form-encoded body: a pair without "=" is dropped, and a repeated key keeps its
                // last value.
                for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) {
                        request.form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                    }
                }
            }
        } else {
            // The path is resolved under DIR as given, so "/routes.txt" reads
            // stubs/server/www/routes.txt, relative to the working directory.
            File file = new File(DIR, request.path);
            if (file.isFile()) body = Files.readAllBytes(file.toPath());
            else status = 404;
        }
        System.out.println("stub server: " + request.method + " http://" + host + request.path + " " + request.form + " -> " + status);
        // Queued before the response is sent, so a test polling requests sees it no later than the
        // app gets its answer.
        requests.add(request);
        // -1 tells HttpServer there is no body, while 0 would mean a chunked one.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
