/*
 * Builds a map of named environment configurations from JSON, and reads the host app's manifest
 * meta-data. loadEnvironments gets its text from getRawEnvironments, takes the "environments"
 * array and wraps each element in a DIDEnvironmentInformation keyed by its name.
 * getRawEnvironments reads res/raw/did_environments.json through the class loader and joins its
 * lines; when the resource is absent it falls back to the embedded testEnvironments string.
 * getApplicationMetaData is independent of the other methods and shares no state with them.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.evtetec.id.android.processor.DIDInternalElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DIDInternalElement
public class DIDSessionConfigUtils {
    private static final String TAG = DIDSessionConfigUtils.class.getSimpleName();

    /**
     * Fallback JSON used only when the resource file cannot be found. It holds six entries named
     * prod, dark, stg, stg.dark, qa and dev. Each entry has debugAllowed as the string "true" or
     * "false", plus cssPostfixMapping, coreServicesEnvironment, and lightBoxConfig and
     * guestControllerConfig objects that each carry a baseURL. Any edit must keep it valid JSON
     * with a top-level "environments" array, or loadEnvironments will fail to parse it.
     */
    private static String testEnvironments = "{ \"environments\" : " +
            "       [" +
            "         {" +
            "           \"name\" : \"prod\"," +
            "           \"debugAllowed\" : \"false\"," +
            "           \"cssPostfixMapping\" : \"prod\"," +
            "           \"coreServicesEnvironment\" : \"PROD\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"https://static.idservice.example\"," +
            "             \"configEnvironment\" : \"prod\"," +
            "             \"contentEnvironment\" : \"prod\"," +
            "             \"localizationEnvironment\" : \"prod\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://idservice.example\"" +
            "           }" +
            "         }," +
            "         {" +
            "           \"name\" : \"dark\"," +
            "           \"debugAllowed\" : \"false\"," +
            "           \"cssPostfixMapping\" : \"prod\"," +
            "           \"coreServicesEnvironment\" : \"PROD_DARK\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"https://web-p2.idservice.example\"," +
            "             \"configEnvironment\" : \"dark\"," +
            "             \"contentEnvironment\" : \"prod-dark\"," +
            "             \"localizationEnvironment\" : \"stg\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://p2.idservice.example\"" +
            "           }" +
            "         }," +
            "         {" +
            "           \"name\" : \"stg\"," +
            "           \"debugAllowed\" : \"true\"," +
            "           \"cssPostfixMapping\" : \"stg\"," +
            "           \"coreServicesEnvironment\" : \"STAGE\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"https://static-s1.idservice.example\"," +
            "             \"configEnvironment\" : \"stg\"," +
            "             \"contentEnvironment\" : \"stg\"," +
            "             \"localizationEnvironment\" : \"stg\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://s1.idservice.example\"" +
            "           }" +
            "         }," +
            "         {" +
            "           \"name\" : \"stg.dark\"," +
            "           \"debugAllowed\" : \"true\"," +
            "           \"cssPostfixMapping\" : \"stg\"," +
            "           \"coreServicesEnvironment\" : \"STAGE\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"https://web-s2.idservice.example\"," +
            "             \"configEnvironment\" : \"stg\"," +
            "             \"contentEnvironment\" : \"stg-dark\"," +
            "             \"localizationEnvironment\" : \"stg\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://s2.idservice.example\"" +
            "           }" +
            "         }," +
            "         {" +
            "           \"name\" : \"qa\"," +
            "           \"debugAllowed\" : \"true\"," +
            "           \"cssPostfixMapping\" : \"qa\"," +
            "           \"coreServicesEnvironment\" : \"QA\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"https://web-t1.idservice.example\"," +
            "             \"configEnvironment\" : \"qa\"," +
            "             \"contentEnvironment\" : \"qa\"," +
            "             \"localizationEnvironment\" : \"stg\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://t1.idservice.example\"" +
            "           }" +
            "         }," +
            "         {" +
            "           \"name\" : \"dev\"," +
            "           \"debugAllowed\" : \"true\"," +
            "           \"cssPostfixMapping\" : \"dev\"," +
            "           \"coreServicesEnvironment\" : \"QA\"," +
            "           \"lightBoxConfig\" : {" +
            "             \"baseURL\" : \"http://web-d1.internal.example\"," +
            "             \"configEnvironment\" : \"qa\"," +
            "             \"contentEnvironment\" : \"qa\"," +
            "             \"localizationEnvironment\" : \"stg\"" +
            "           }," +
            "           \"guestControllerConfig\" : {" +
            "             \"baseURL\" : \"https://t1.idservice.example\"" +
            "           }" +
            "         }" +
            "       ]" +
            "}";

    /**
     * Builds a new HashMap on every call, so callers get their own map. An empty "environments"
     * array yields an empty map.
     */
    public static Map<String, DIDEnvironmentInformation> loadEnvironments() {
        Map<String, DIDEnvironmentInformation> environments = new HashMap<>();
        JSONArray parsedEnvironments = null;

        try {
            // A JSONException here is only logged and parsedEnvironments stays null. This happens
            // on malformed text, on an empty string from a failed read, or when the "environments"
            // key is missing.
            parsedEnvironments = new JSONObject(getRawEnvironments()).getJSONArray("environments");
        } catch (JSONException e) {
            Log.e(DIDLogger.tag(TAG), "Something went wrong parsing the environment configurations");
        }

        // The assert only runs when assertions are enabled. Otherwise a null array reaches the
        // length() call below and throws NullPointerException.
        assert parsedEnvironments != null : "Bad environment config file. Did you recently change did_environments.json?";

        int length = parsedEnvironments.length();
        for (int i = 0; i < length; i++) {
            // Entries are keyed by getName(). If two entries share a name, the later one in the
            // array replaces the earlier one, because HashMap.put overwrites.
            DIDEnvironmentInformation information = new DIDEnvironmentInformation(parsedEnvironments.optJSONObject(i));
            environments.put(information.getName(), information);
        }

        return environments;
    }

    /**
     * Returns the resource text with line terminators removed, because readLine strips them and
     * the loop appends no separator. This still parses, since JSON does not need line breaks
     * between tokens.
     */
    private static String getRawEnvironments() {
        String rawEnvironments;

        // The resource is looked up on the classpath by this literal path, not through Android
        // Resources. getResourceAsStream returns null when it is not found.
        final InputStream inputStream = DIDSessionConfigUtils.class.getClassLoader().getResourceAsStream("res/raw/did_environments.json");
        if (inputStream == null) {
            Log.e(TAG, "The file containing environment information should exist in the project!");
            // A missing resource is logged but not treated as fatal; the built-in environments are
            // used instead.
            rawEnvironments = testEnvironments;
        } else {
            StringBuilder out = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                try {
                    // An exception during reading is logged, and whatever lines were already
                    // appended are kept. So the returned text can be partial and then fail to
                    // parse in loadEnvironments.
                    for (String line; (line = reader.readLine()) != null;) {
                        out.append(line);
                    }
                } catch (Exception e) {
                    DIDLogger.logException(TAG, e);
                } finally {
                    // Closing in finally releases the stream even after a read error. An
                    // IOException thrown by close itself is caught by the outer handler.
                    reader.close();
                }

            } catch (IOException e) {
                Log.e(DIDLogger.tag(TAG), "Problems reading environment configuration from resources.");
            }
            // Runs whether or not reading succeeded, so on failure the result is partial or empty
            // text rather than null.
            rawEnvironments = out.toString();
        }

        return rawEnvironments;
    }

    /**
     * Gets the application meta data from the {@link PackageManager};
     *
     * @return a {@link Bundle} containing application meta data.
     */
    @SuppressWarnings("WeakerAccess")
    static Bundle getApplicationMetaData(Context context) {
        // Stays null when there is no application context or the package lookup throws.
        // ApplicationInfo.metaData can itself be null, so callers must handle a null Bundle.
        Bundle metaData = null;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            try {
                // GET_META_DATA is required here; without the flag, ApplicationInfo.metaData is
                // not filled in.
                ApplicationInfo applicationInfo = applicationContext.getPackageManager()
                        .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                metaData = applicationInfo.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return metaData;
    }
}
