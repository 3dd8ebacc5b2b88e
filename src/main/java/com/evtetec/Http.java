package com.evtetec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * REST client of the core (blocking: call it from a Core.work task, never from an API call's thread).
 * A path is relative to Core.serviceUrl() and may carry a query ({@link #enc(String)} its values), e.g.
 * {@code Http.getObject("users/" + id)}, {@code Http.send("POST", "users", Json.obj("idfv", idfv))}.
 * Every request sends config's Content-Type, User-Agent, Accept-Language (localeCode), X-Channel-Id, X-Promotion-Id,
 * Accept: application/json, and X-User-Id when the store has a user. A 2xx answer gives its JSON (JSONObject or
 * JSONArray; null for an empty body). Anything else throws {@link Failure} whose {@code error} is
 * refused/unknown host HTTP SERVERNOTFOUND; timeout or 408 HTTP REQUESTTIMEOUT; 400 401 403 404 500
 * 503 HTTP BADREQUEST UNAUTHORIZED FORBIDDEN NOTFOUND INTERNALSERVERERROR SERVICEUNAVAILABLE; other status or
 * IOException HTTP UNKNOWN; a body that is not JSON APPLICATION JSONPARSEERROR; an error body
 * {"error":{"type":"APPLICATION","code":..,"description":..}} APPLICATION with that code (INTERNALAPPLICATIONERROR
 * when not an ErrorCode name) and description.
 */
final class Http {
    /**
     * Connect and read each get 15 s, so one request can take about 30 s or more.
     */
    static final int TIMEOUT_MS = 15000;

    /** False after a transport failure, true again after any answer; the outbox is sent only while true. */
    static volatile boolean lastOk = true;

    static final class Failure extends Exception {
        final Error error;

        Failure(Error error) {
            super(error.getErrorType() + " " + error.getErrorCode() + " " + error.getErrorDescription());
            this.error = error;
        }

        /** The server could not be reached or is down (as opposed to a refusal of this request). */
        boolean isTransport() {
            // These failures keep an outbox entry for a retry. UNKNOWN covers any unmapped status,
            // for example 502, as well as other IOExceptions.
            ErrorCode code = error.getErrorCode();
            return error.getErrorType() == ErrorType.HTTP && (code == ErrorCode.SERVERNOTFOUND
                    || code == ErrorCode.REQUESTTIMEOUT || code == ErrorCode.SERVICEUNAVAILABLE || code == ErrorCode.UNKNOWN);
        }
    }

    private Http() {
    }

    static JSONObject getObject(String path) throws Failure {
        Object value = send("GET", path, null);
        // An empty body (null) fails here too, as JSONPARSEERROR.
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, "object expected: " + path));
    }

    static JSONArray getArray(String path) throws Failure {
        Object value = send("GET", path, null);
        if (value instanceof JSONArray) return (JSONArray) value;
        throw new Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, "array expected: " + path));
    }

    static Object send(String method, String path, Object body) throws Failure {
        return send(method, path, body, TIMEOUT_MS);
    }

    /** body: a JSONObject, JSONArray or null. */
    static Object send(String method, String path, Object body, int timeoutMs) throws Failure {
        HttpURLConnection connection = null;
        String text;
        int status;
        try {
            // A leading '/' is dropped so it is not doubled after the base URL's '/'. For example,
            // "api/" with "/users" gives "api/users".
            connection = (HttpURLConnection) new URL(Core.serviceUrl() + (path.startsWith("/") ? path.substring(1) : path)).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            ApplicationConfig config = Core.config();
            // Without a config, only Accept is sent.
            if (config != null) {
                connection.setRequestProperty("Content-Type", config.getContentType());
                connection.setRequestProperty("User-Agent", config.getUserAgent());
                connection.setRequestProperty("Accept-Language", config.getLocaleCode());
                connection.setRequestProperty("X-Channel-Id", config.getChannelId());
                connection.setRequestProperty("X-Promotion-Id", config.getPromotionId());
                String userId = Core.userId();
                if (!userId.isEmpty()) connection.setRequestProperty("X-User-Id", userId);
            }
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Below 400, the input stream is read, including 3xx, which then fails as UNKNOWN.
            // Otherwise the error stream is read, which may be null and then gives "".
            status = connection.getResponseCode();
            text = readText(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // Any IOException, including one while reading the body, counts as a transport
            // failure.
            lastOk = false;
            throw new Failure(transportError(e));
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Any answer counts as reaching the server, even 4xx or 5xx.
        lastOk = true;
        if (status < 200 || status >= 300) throw new Failure(statusError(status, text));
        if (text.trim().isEmpty()) return null;
        try {
            // Only the first JSON value is read; text after it is not checked.
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            throw new Failure(new Error(ErrorType.APPLICATION, ErrorCode.JSONPARSEERROR, e.getMessage()));
        }
    }

    static Error transportError(IOException e) {
        ErrorCode code = ErrorCode.UNKNOWN;
        if (e instanceof SocketTimeoutException) code = ErrorCode.REQUESTTIMEOUT;
        else if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof NoRouteToHostException) code = ErrorCode.SERVERNOTFOUND;
        // A null message becomes the text "null".
        return new Error(ErrorType.HTTP, code, String.valueOf(e.getMessage()));
    }

    /** The error of a non-2xx answer (body may be empty). */
    static Error statusError(int status, String body) {
        JSONObject error = null;
        try {
            // An empty or non-JSON body is ignored, and the description becomes, for example,
            // "HTTP 404".
            Object value = new JSONTokener(body).nextValue();
            if (value instanceof JSONObject) error = ((JSONObject) value).optJSONObject("error");
        } catch (JSONException ignored) {
        }
        String description = error != null ? error.optString("description", "") : "HTTP " + status;
        // Only type APPLICATION takes its code from the body. Other error bodies keep their
        // description but map the status.
        if (error != null && "APPLICATION".equals(error.optString("type"))) {
            ErrorCode code = ErrorCode.INTERNALAPPLICATIONERROR;
            // The body's code must match an ErrorCode name exactly, case included.
            for (ErrorCode c : ErrorCode.values()) if (c.name().equals(error.optString("code"))) code = c;
            return new Error(ErrorType.APPLICATION, code, description);
        }
        ErrorCode code;
        switch (status) {
            case 400: code = ErrorCode.BADREQUEST; break;
            case 401: code = ErrorCode.UNAUTHORIZED; break;
            case 403: code = ErrorCode.FORBIDDEN; break;
            case 404: code = ErrorCode.NOTFOUND; break;
            case 408: code = ErrorCode.REQUESTTIMEOUT; break;
            case 500: code = ErrorCode.INTERNALSERVERERROR; break;
            case 503: code = ErrorCode.SERVICEUNAVAILABLE; break;
            default: code = ErrorCode.UNKNOWN;
        }
        return new Error(ErrorType.HTTP, code, description);
    }

    static String enc(String value) {
        try {
            // This is form encoding, so a space becomes '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
