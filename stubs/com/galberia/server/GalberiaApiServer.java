/*
 * Stand-in for the Galberia API server (not to be had here): a JDK HttpServer on 127.0.0.1 that
 * knows the app's client id and secret. Each request must carry the client and hash query
 * parameters, x-pch-hash (MD5 of the secret and the hash) and x-pch-digest (HMAC-SHA256 in hex,
 * keyed with the secret, over the path with its query and then the body). It answers 200 with a
 * small JSON body when they match, else 401, and keeps every request it accepted.
 */
package com.galberia.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GalberiaApiServer {

    /** A request that the server accepted. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final Map<String, String> form;

        Request(String method, String path, Headers headers, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.form = form;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + form;
        }
    }

    private final String clientId;
    private final String secret;
    private final HttpServer server;
    private final List<Request> accepted = new CopyOnWriteArrayList<>();

    public GalberiaApiServer(String clientId, String secret) throws IOException {
        this.clientId = clientId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the server's base URL, ending in "/" as the app's base APIs do */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<Request> getAccepted() {
        return accepted;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        String signedPath = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        Map<String, String> params = parseForm(query);
        boolean valid;
        try {
            valid = clientId.equals(params.get("client")) && params.get("hash") != null
                    && hex(MessageDigest.getInstance("MD5").digest(bytes(secret + params.get("hash"))))
                    .equals(exchange.getRequestHeaders().getFirst("x-pch-hash"))
                    && hmac(signedPath + body).equals(exchange.getRequestHeaders().getFirst("x-pch-digest"));
        } catch (GeneralSecurityException e) {
            valid = false;
        }
        if (valid) {
            accepted.add(new Request(exchange.getRequestMethod(), signedPath, exchange.getRequestHeaders(), parseForm(body)));
        }
        byte[] answer = bytes(valid ? "{\"status\":\"ok\"}" : "{\"error\":\"invalid signature\"}");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(valid ? 200 : 401, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String hmac(String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(bytes(secret), "HmacSHA256"));
        return hex(mac.doFinal(bytes(message)));
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
