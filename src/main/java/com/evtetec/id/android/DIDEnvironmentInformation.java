package com.evtetec.id.android;

import org.json.JSONObject;

/**
 * One entry of the environment table (res/raw/did_environments.json): the environment's name, the
 * core services environment, and the base URLs and environments of the lightbox and the guest
 * controller. A null entry gives nulls.
 */
public class DIDEnvironmentInformation {

    private final JSONObject environment;
    private final JSONObject lightBoxConfig;
    private final JSONObject guestControllerConfig;

    public DIDEnvironmentInformation(JSONObject environment) {
        // Empty objects replace a null entry and missing sections, so every getter can call
        // optString without null checks.
        this.environment = environment != null ? environment : new JSONObject();
        JSONObject lb = this.environment.optJSONObject("lightBoxConfig");
        JSONObject gc = this.environment.optJSONObject("guestControllerConfig");
        lightBoxConfig = lb != null ? lb : new JSONObject();
        guestControllerConfig = gc != null ? gc : new JSONObject();
    }

    public String getName() {
        // The null fallback makes a missing key return null, not "".
        return environment.optString("name", null);
    }

    /**
     * The table holds this flag as the string "true" or "false".
     */
    public boolean isDebugAllowedInEnvironment() {
        // A JSON boolean true also passes, since optString turns it into "true"; any other value,
        // or none, is false.
        return "true".equalsIgnoreCase(environment.optString("debugAllowed"));
    }

    public String getCoreServicesEnvironment() {
        return environment.optString("coreServicesEnvironment", null);
    }

    public String getGuestControllerBaseURL() {
        return guestControllerConfig.optString("baseURL", null);
    }

    public String getLightBoxBaseURL() {
        return lightBoxConfig.optString("baseURL", null);
    }

    public String getLightBoxConfigEnvironment() {
        return lightBoxConfig.optString("configEnvironment", null);
    }

    public String getLightBoxContentEnvironment() {
        return lightBoxConfig.optString("contentEnvironment", null);
    }

    public String getLightBoxLocalizationEnvironment() {
        return lightBoxConfig.optString("localizationEnvironment", null);
    }
}
