package com.apptimize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server (which can't be had): a small HTTP server on 127.0.0.1 and a free port.
 * It stores every request body it is sent (by path; of a GET, its query), serves the config and the files
 * that a test gives it (the config with an ETag, 304 when the client already has it), and answers the developer-device
 * check from the devices a test registers. Other endpoints join through {@link #handle}; the dashboard
 * channel is {@link #dashboard}.
 *
 * <ul>
 * <li>POST /sync: stored; answered with the config (200 + ETag), 304, or 204 when there is none.</li>
 * <li>GET /config: the config (200 + ETag), 304, or 404 when there is none.</li>
 * <li>GET /check?appKey=K&amp;deviceId=D: {"appKey": K, "deviceId": D, "registered": true|false}.</li>
 * <li>POST /upload/NAME: stored; answered {"stored": count of bodies stored at that path}.</li>
 * <li>GET any other path: the file a test put there, or 404.</li>
 * </ul>
 */
public class ServerStandIn {
    public final DashboardStandIn dashboard = new DashboardStandIn();
    private final HttpServer server;
    private final Map<String, List<String>> received = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> devices = new HashSet<>();
    private String config;

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handle("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The base URL that the SDK's settings name. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public synchronized void setConfig(String json) {
        config = json;
    }

    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    public synchronized void registerDevice(String deviceId) {
        devices.add(deviceId);
    }

    /** The bodies (a GET's query) stored at a path, oldest first. */
    public synchronized List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    public void stop() throws IOException {
        server.stop(0);
        dashboard.close();
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        List<String> bodies = received.get(path);
        if (bodies == null) {
            bodies = new ArrayList<>();
            received.put(path, bodies);
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            bodies.add(uri.getRawQuery());
        } else {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.startsWith("/upload/")) {
                send(exchange, 200, "{\"stored\": " + bodies.size() + "}");
                return;
            }
        }
        if (path.equals("/sync") || path.equals("/config")) {
            if (config == null) {
                send(exchange, path.equals("/sync") ? 204 : 404, null);
                return;
            }
            String etag = etagOf(config);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, null);
                return;
            }
            exchange.getResponseHeaders().set("ETag", etag);
            send(exchange, 200, config);
        } else if (path.equals("/check")) {
            Map<String, String> query = queryOf(uri);
            send(exchange, 200, new JSONObject().put("appKey", query.get("appKey")).put("deviceId", query.get("deviceId"))
                    .put("registered", devices.contains(query.get("deviceId"))).toString());
        } else if (files.containsKey(path)) {
            exchange.sendResponseHeaders(200, files.get(path).length);
            OutputStream out = exchange.getResponseBody();
            out.write(files.get(path));
            out.close();
        } else {
            send(exchange, 404, null);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String etagOf(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return "\"" + Long.toHexString(crc.getValue()) + "\"";
    }

    private static Map<String, String> queryOf(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                int equals = pair.indexOf('=');
                query.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        return query;
    }
}
