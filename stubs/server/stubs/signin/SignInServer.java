/*
 * Runs a local HTTP server whose one handler routes each request by method and path: a GET
 * matching the page pattern gets the lightbox page, a POST matching the guest pattern is read as
 * JSON and passed to login, register or refresh, and anything else gets a 404 error body, while a
 * body that does not parse as JSON gets a 400. Two pool threads serve requests, so both account
 * maps are read and written only under the server's own lock. Each registration stores one account
 * under its username, its e-mail and its refresh token, and every later answer reuses that same
 * refresh token.
 */
package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the sign-in service of the sign-in SDK (com.evtetec.id.android), on 127.0.0.1:8766
 * (the "qa" entry of res/raw/did_environments.json points there). One origin serves both parts:
 * <ul>
 * <li>the lightbox page: GET /v2/CLIENTID-ENV/LANGUAGE (any query), text/html with an ETag, 304
 * when the client's If-None-Match still matches ({@link LightBoxPage});</li>
 * <li>the guest controller under /jgc/v2/client/CLIENTID-ENV/guest/: POST login {"loginValue",
 * "password"}, POST register {"profile": {...}, "password"}, POST refresh-auth/REFRESH_TOKEN.</li>
 * </ul>
 * Answers are {"data": guest | null, "error": null | {"keyCategory", "errors": [{"category",
 * "code", "inputName"}]}}; a guest is {"token", "profile", "displayName", "etag", "s2",
 * "entitlements"}, its token {"access_token", "refresh_token", "swid", "ttl", "refresh_ttl",
 * "authenticator"} with lifetimes in seconds. Accounts and tokens are kept in memory for the life
 * of the server; a refresh issues a new access token for a known refresh token.
 * {@code SignInServer server = SignInServer.start(); ... server.stop();}
 */
public final class SignInServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8766;

    static final long ACCESS_TOKEN_TTL_SECONDS = 3600;
    static final long REFRESH_TOKEN_TTL_SECONDS = 180L * 24 * 3600;

    private static final Pattern PAGE = Pattern.compile("^/v2/[^/]+/[^/]+$");
    private static final Pattern GUEST = Pattern.compile("^/jgc/v2/client/[^/]+/guest/(login|register|refresh-auth/([^/]+))$");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /** Accounts by lower-cased username and by lower-cased e-mail. */
    private final Map<String, Account> accountsByLogin = new HashMap<>();
    private final Map<String, Account> accountsByRefreshToken = new HashMap<>();

    private static final class Account {
        final String swid = "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
        final String password;
        final JSONObject profile;
        final String refreshToken = UUID.randomUUID().toString();

        Account(String password, JSONObject profile) {
            this.password = password;
            this.profile = profile;
        }
    }

    private SignInServer(HttpServer http) {
        this.http = http;
    }

    /** Binds 127.0.0.1:8766 (waiting up to a minute while another run holds it) and serves. */
    public static SignInServer start() throws IOException {
        HttpServer http = null;
        for (int attempt = 0; http == null; attempt++) {
            try {
                http = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
            } catch (BindException e) {
                if (attempt >= 120) throw e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
        SignInServer server = new SignInServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(server.executor);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher guest = GUEST.matcher(path);
            if ("GET".equals(method) && PAGE.matcher(path).matches()) {
                servePage(exchange);
            } else if ("POST".equals(method) && guest.matches()) {
                JSONObject body = readBody(exchange);
                if ("login".equals(guest.group(1))) {
                    login(exchange, body);
                } else if ("register".equals(guest.group(1))) {
                    register(exchange, body);
                } else {
                    refresh(exchange, guest.group(2));
                }
            } else {
                sendError(exchange, 404, "FAILURE_BY_DESIGN", "NOT_FOUND", null);
            }
        } catch (JSONException e) {
            sendError(exchange, 400, "FAILURE_BY_DESIGN", "INVALID_REQUEST", null);
        } finally {
            exchange.close();
        }
    }

    private void servePage(HttpExchange exchange) throws IOException {
        String etag = LightBoxPage.etag();
        exchange.getResponseHeaders().set("ETag", etag);
        // If-None-Match is compared as one exact string, so a header that lists several tags or
        // gives a weak tag gets the full page, where HTTP would allow a 304.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", LightBoxPage.HTML.getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        Account account;
        synchronized (this) {
            account = accountsByLogin.get(body.optString("loginValue").trim().toLowerCase(Locale.US));
        }
        if (account == null || !account.password.equals(body.optString("password"))) {
            sendError(exchange, 400, "FAILURE_BY_DESIGN", "AUTHORIZATION_CREDENTIALS", null);
            return;
        }
        sendGuest(exchange, account);
    }

    private void register(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject profile = body.optJSONObject("profile");
        String password = body.optString("password");
        String username = profile != null ? profile.optString("username").trim() : "";
        String email = profile != null ? profile.optString("email").trim() : "";
        String missing = username.isEmpty() ? "profile.username" : email.isEmpty() ? "profile.email"
                : password.isEmpty() ? "password" : null;
        if (missing != null) {
            sendError(exchange, 400, "ACTIONABLE_INPUT", "MISSING_VALUE", missing);
            return;
        }
        Account account;
        synchronized (this) {
            String taken = accountsByLogin.containsKey(username.toLowerCase(Locale.US)) ? "profile.username"
                    : accountsByLogin.containsKey(email.toLowerCase(Locale.US)) ? "profile.email" : null;
            if (taken != null) {
                sendError(exchange, 400, "ACTIONABLE_INPUT", "INUSE_VALUE", taken);
                return;
            }
            account = new Account(password, newProfile(profile, username, email));
            account.profile.put("swid", account.swid);
            accountsByLogin.put(username.toLowerCase(Locale.US), account);
            accountsByLogin.put(email.toLowerCase(Locale.US), account);
            accountsByRefreshToken.put(account.refreshToken, account);
        }
        sendGuest(exchange, account);
    }

    private void refresh(HttpExchange exchange, String refreshToken) throws IOException, JSONException {
        Account account;
        synchronized (this) {
            account = accountsByRefreshToken.get(refreshToken);
        }
        if (account == null) {
            sendError(exchange, 400, "FAILURE_BY_DESIGN", "AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN", null);
            return;
        }
        sendGuest(exchange, account);
    }

    private static JSONObject newProfile(JSONObject given, String username, String email) throws JSONException {
        JSONObject profile = new JSONObject()
                .put("username", username)
                .put("email", email)
                .put("firstName", given.optString("firstName"))
                .put("lastName", given.optString("lastName"))
                .put("ageBand", given.optString("ageBand", "ADULT"))
                .put("countryCodeDetected", "US")
                .put("languagePreference", given.optString("languagePreference", "en-US"))
                .put("addresses", new JSONArray())
                .put("phones", new JSONArray());
        for (String key : new String[]{"middleName", "prefix", "suffix", "gender", "pronunciationName"}) {
            profile.put(key, given.isNull(key) ? JSONObject.NULL : given.optString(key));
        }
        return profile;
    }

    /** Every answer carries a fresh access token: a guest is only sent after a login, registration or refresh. */
    private void sendGuest(HttpExchange exchange, Account account) throws IOException, JSONException {
        JSONObject token = new JSONObject()
                .put("access_token", UUID.randomUUID().toString())
                .put("refresh_token", account.refreshToken)
                .put("swid", account.swid)
                .put("ttl", ACCESS_TOKEN_TTL_SECONDS)
                .put("refresh_ttl", REFRESH_TOKEN_TTL_SECONDS)
                .put("authenticator", "password");
        JSONObject guest = new JSONObject()
                .put("token", token)
                .put("profile", new JSONObject(account.profile.toString()))
                .put("displayName", new JSONObject().put("displayName", account.profile.getString("username"))
                        .put("proposedDisplayName", JSONObject.NULL))
                .put("etag", "1")
                .put("s2", "")
                .put("entitlements", new JSONArray());
        sendJson(exchange, 200, new JSONObject().put("data", guest).put("error", JSONObject.NULL));
    }

    private static void sendError(HttpExchange exchange, int status, String category, String code, String inputName) throws IOException {
        try {
            JSONObject error = new JSONObject()
                    .put("keyCategory", category)
                    .put("errors", new JSONArray().put(new JSONObject()
                            .put("category", category)
                            .put("code", code)
                            .put("inputName", inputName == null ? JSONObject.NULL : inputName)));
            sendJson(exchange, status, new JSONObject().put("data", JSONObject.NULL).put("error", error));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        String text = out.toString(StandardCharsets.UTF_8.name()).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
