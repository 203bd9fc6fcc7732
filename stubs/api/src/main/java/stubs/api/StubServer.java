/*
 * A stand-in for the app's real server, which is not part of this project.
 *
 * It answers the API methods that README.md lists from the data file data.json (categories,
 * languages, users, statuses, comments) and keeps all changes in memory: every start begins from the
 * file again.
 * The app POSTs to url() with one form field "data" = Base64 of a signed JSON request; the answer is
 * JSON. GET /media/<name> serves the small placeholder images, GIF and video that the data names.
 * Built on the JDK's com.sun.net.httpserver and Gson only.
 */
package stubs.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class StubServer {

    private final HttpServer server;
    private final Store store;

    private StubServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Starts a server on the given port (0 = any free port) with the data fresh from data.json. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, Store.load());
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port);
        System.out.println("Stub API server running at " + stub.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()));
            } else if (path.equals("/") && ex.getRequestMethod().equals("POST")) {
                String host = ex.getRequestHeaders().getFirst("Host");
                String mediaBase = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/media/";
                JsonObject answer;
                try {
                    answer = store.call(decode(ex.getRequestBody()), mediaBase);
                } catch (RuntimeException e) {
                    answer = Store.error("-1", "Bad request");
                }
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Reads the form body, takes its "data" field and decodes the Base64 JSON inside. */
    private static JsonObject decode(InputStream body) throws IOException {
        String form = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("data")) {
                String b64 = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replaceAll("\\s", "");
                String json = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
                return JsonParser.parseString(json).getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no data field");
    }

    private static void serveMedia(HttpExchange ex, String name) throws IOException {
        InputStream in = name.contains("/") || name.contains("..") ? null
                : StubServer.class.getResourceAsStream("media/" + name);
        if (in == null) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes;
        try (in) {
            bytes = in.readAllBytes();
        }
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
