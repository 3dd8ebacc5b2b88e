package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the backend stand-in (see BackendServer): one REST request as a route handler sees it.
 */
public final class Call {
    final HttpExchange exchange;
    private final Map<String, String> params;
    private final Map<String, String> query = new HashMap<>();
    private JSONObject body;

    Call(HttpExchange exchange, Map<String, String> params) {
        this.exchange = exchange;
        this.params = params;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** A {name} segment of the route pattern. */
    public String param(String name) {
        return params.get(name);
    }

    /** A query value, "" when absent. */
    public String query(String name) {
        return query.getOrDefault(name, "");
    }

    /** A request header, "" when absent. */
    public String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** The JSON body (an empty object when there is none). */
    public JSONObject body() throws ApiError {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (IOException | JSONException e) {
                throw ApiError.http(400, "BADREQUEST", "body is not a JSON object");
            }
        }
        return body;
    }

    /** "http://host:port" as the client addressed this server. */
    public String origin() {
        String host = header("Host");
        return "http://" + (host.isEmpty() ? BackendServer.HOST + ":" + BackendServer.PORT : host);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
