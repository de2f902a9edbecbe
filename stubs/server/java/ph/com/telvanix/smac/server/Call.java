/*
 * Stand-in backend (stubs/server) for the SMAC API that can't be had here: one request and its reply.
 */
package ph.com.telvanix.smac.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Path with slashes normalised, query and form fields, the JSON body, and the reply helpers. */
final class Call {
    final HttpExchange ex;
    final String method, path, body;
    final Map<String, String> params = new LinkedHashMap<>();
    private JsonNode json;

    Call(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        // the request line as sent: java.net.URI would read "//v1/..." as a host "v1"
        String target = ex.getRequestURI().toString();
        if (target.matches("(?i)https?://.*")) {
            String query = ex.getRequestURI().getRawQuery();
            target = ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        }
        int q = target.indexOf('?');
        path = normalise(q < 0 ? target : target.substring(0, q));
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (q >= 0) parseForm(target.substring(q + 1));
        String t = body.trim();
        if (!t.startsWith("{") && !t.startsWith("[")) parseForm(body);
    }

    /** "//v1//perks/" becomes "/v1/perks". */
    static String normalise(String p) {
        p = (p == null ? "/" : p).replaceAll("/{2,}", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private void parseForm(String s) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            params.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A form or query field, trimmed; "" when absent. */
    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The body as JSON (the app's hand-built bodies are parsed leniently). */
    JsonNode json() throws IOException {
        if (json == null) json = Store.JSON.readTree(body.isBlank() ? "{}" : body);
        return json;
    }

    void send(int status, Object reply) throws IOException {
        byte[] data = reply instanceof byte[] ? (byte[]) reply : Store.JSON.writeValueAsBytes(reply);
        send(status, "application/json; charset=utf-8", data);
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
