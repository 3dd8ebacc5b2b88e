package stubs.backend;

import org.json.JSONObject;

/**
 * Part of the backend stand-in (see BackendServer): version info, server status, geolocation.
 * Data: version.json {"platforms":{"android":{"minimumVersion","latestVersion"}},"webviewPath"} (a path on this server or a whole URL).
 */
public final class StatusApi {
    private final BackendServer server;

    StatusApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "version", this::version);
        server.router.add("GET", "status", call -> new JSONObject().put("status", "ok"));
        server.router.add("GET", "geolocate", this::geolocate);
    }

    /** versionStatus 3 below the minimum version, 2 below the latest, else 1; the app version comes from the query or the User-Agent. */
    private Object version(Call call) throws Exception {
        JSONObject platform = server.object("version").optJSONObject("platforms");
        platform = platform == null ? null : platform.optJSONObject(call.query("platform"));
        if (platform == null) throw ApiError.app(400, "BADREQUEST", "UNKNOWN_PLATFORM");
        String version = call.query("appVersion");
        if (version.isEmpty()) version = call.header("User-Agent").replaceAll(".*/", "");
        int status = 1;
        String webviewPath = server.object("version").optString("webviewPath", "/");
        if (compare(version, platform.optString("minimumVersion")) < 0) status = 3;
        else if (compare(version, platform.optString("latestVersion")) < 0) status = 2;
        return new JSONObject().put("versionStatus", status).put("backendUrl", call.origin() + "/rest/")
                .put("webviewUrl", webviewPath.startsWith("http") ? webviewPath : call.origin() + webviewPath);
    }

    /** The country of the request's locale (Accept-Language "en_US" gives "US"), "" when it has none. */
    private Object geolocate(Call call) throws Exception {
        String[] locale = call.header("Accept-Language").split("[_-]");
        return new JSONObject().put("country", locale.length > 1 ? locale[1].toUpperCase() : "");
    }

    /** Compares dotted versions number by number (a missing or non-numeric part counts as 0). */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
