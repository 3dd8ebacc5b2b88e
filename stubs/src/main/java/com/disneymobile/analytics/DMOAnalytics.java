/*
 * Stand-in for the analytics SDK that DMOManager imports (DMOAnalytics): one shared instance,
 * made by the constructor, that logs each event with its context to the device log.
 */
package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DMOAnalytics {

    private static final String TAG = "DMOAnalytics";

    private static DMOAnalytics s_SharedInstance;

    /**
     * @throws IllegalStateException before the first instance is made
     */
    public static synchronized DMOAnalytics sharedAnalyticsManager() {
        if (s_SharedInstance == null) {
            throw new IllegalStateException("DMOAnalytics has not been created");
        }
        return s_SharedInstance;
    }

    /**
     * The new instance becomes the shared one. The context may be null; nothing here reads it.
     */
    public DMOAnalytics(Context i_Context, String i_ApiKey, String i_Secret) {
        synchronized (DMOAnalytics.class) {
            s_SharedInstance = this;
        }
    }

    public void logAnalyticsEventAppStart() {
        log("app_start", null);
    }

    public void logAnalyticsEventAppForeground() {
        log("app_foreground", null);
    }

    public void logAnalyticsEventAppBackground() {
        log("app_background", null);
    }

    public void logAnalyticsEventAppEnd() {
        log("app_end", null);
    }

    public void logAnalyticsEventWithContext(String i_Event, JSONObject i_Context) {
        log(i_Event, i_Context);
    }

    public void logGameAction(JSONObject i_Context) {
        log("game_action", i_Context);
    }

    private void log(String i_Event, JSONObject i_Context) {
        Log.i(TAG, i_Event + (i_Context != null ? " " + i_Context.toString() : ""));
    }
}
