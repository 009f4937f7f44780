/*
 * Stand-in for the app's concert server, for tests and the start command: a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) that answers every request from a data folder.
 *
 * - /downloads/<path>: the file <data>/downloads/<path>, with its Content-Length.
 * - any other path, GET or POST, with query parameter values v1, v2, ... taken in the order of their names:
 *   <data><path>/<v1>/<v2>.json, else <data><path>/<v1>.json, else <data><path>.json; else 404 with "{}".
 * - POSTs (the statistics uploads) are kept with their form fields, for a run to read back.
 */
package com.brirafen.gd.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppServer {

    /** One POST the server received: its path and form fields. */
    public static class Post {
        public final String path;
        public final Map<String, String> fields;

        Post(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final File data;
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());

    public AppServer(File data) {
        this.data = data;
    }

    /** Listens on each port on the loopback address (the ports the app's server URLs name). */
    public AppServer start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new Post(path, parse(body)));
        }
        File file = path.startsWith("/downloads/") ? new File(data, path) : answerFor(path, parse(exchange.getRequestURI().getRawQuery()));
        if (file != null && file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(exchange, 200, Files.readAllBytes(file.toPath()), file.getName().endsWith(".json") ? "application/json" : contentType(file));
        } else {
            send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private File answerFor(String path, Map<String, String> query) {
        List<String> values = new ArrayList<>(new TreeMap<>(query).values());
        for (int n = values.size(); n >= 0; n--) {
            StringBuilder name = new StringBuilder(path);
            for (String value : values.subList(0, n)) {
                name.append('/').append(value);
            }
            File file = new File(data, name + ".json");
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static String contentType(File file) throws IOException {
        String type = Files.probeContentType(file.toPath());
        return type == null ? "application/octet-stream" : type;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The app's HTTP client is shared by every test in the JVM: no connection outlives its answer, so none is
        // reused after the server that opened it has stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
