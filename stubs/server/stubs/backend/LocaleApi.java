package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Part of the backend stand-in (see BackendServer): locales and their strings.
 * Data: locales.json ([LocalizationLocale]) and strings.json ({code: {resourceName: text}}).
 */
public final class LocaleApi {
    private final BackendServer server;

    LocaleApi(BackendServer server) {
        this.server = server;
        server.router.add("GET", "locales", call -> server.array("locales"));
        server.router.add("GET", "locales/{code}/resources", this::resources);
    }

    private Object resources(Call call) throws Exception {
        String code = call.param("code");
        JSONObject strings = server.object("strings").optJSONObject(code);
        if (strings == null) throw ApiError.app(404, "NOTFOUND", "UNKNOWN_LOCALE");
        JSONArray resources = new JSONArray();
        for (Iterator<String> names = strings.keys(); names.hasNext(); ) {
            String name = names.next();
            resources.put(new JSONObject().put("resourceId", code + "/" + name).put("resourceName", name)
                    .put("localizedText", strings.getString(name)).put("fontSize", 0));
        }
        return resources;
    }
}
