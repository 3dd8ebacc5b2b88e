package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see BackendServer): the REST router under /rest/.
 * {@code router.add("GET", "users/{userId}/profiles", call -> ...)}: a pattern is the path after /rest/, with {name}
 * segments read by call.param(name). A handler returns the JSON answer (JSONObject or JSONArray; null gives {}) sent
 * with 200, or throws ApiError. Calls run one at a time (the server's state needs no other lock). No route: 404
 * NOTFOUND; an unexpected exception: 500; maintenance mode: 503 SERVICEUNAVAILABLE for every call.
 */
public final class Router implements HttpHandler {
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    volatile boolean maintenance;

    public void add(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/rest/".length());
        String[] segments = path.split("/");
        int status = 200;
        Object answer;
        synchronized (this) {
            try {
                if (maintenance) throw ApiError.http(503, "SERVICEUNAVAILABLE", "maintenance");
                answer = null;
                Route found = null;
                Map<String, String> params = new HashMap<>();
                for (Route route : routes) {
                    params.clear();
                    if (route.method.equals(exchange.getRequestMethod()) && matches(route.segments, segments, params)) {
                        found = route;
                        break;
                    }
                }
                if (found == null) throw ApiError.http(404, "NOTFOUND", "no such endpoint: " + exchange.getRequestMethod() + " " + path);
                answer = found.handler.handle(new Call(exchange, params));
                if (answer == null) answer = new JSONObject();
            } catch (ApiError e) {
                status = e.status;
                answer = e.toJson();
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = ApiError.http(500, "INTERNALSERVERERROR", String.valueOf(e)).toJson();
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean matches(String[] pattern, String[] path, Map<String, String> params) {
        if (pattern.length != path.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
            else if (!pattern[i].equals(path[i])) return false;
        }
        return true;
    }
}
