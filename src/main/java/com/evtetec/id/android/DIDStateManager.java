/*
 * Holds one shared set of ids for the whole process and stamps them onto every log event and every
 * outgoing request it builds. getInstance creates the single instance on its first call: it reads
 * the install id from the private did_state preferences, or makes and stores a new one, and draws
 * fresh random launch and conversation ids. Each trackServiceEnd overload passes its arguments to
 * track, which builds a JSON event, adds the ids through addIds and writes it to the debug log;
 * trackDispatchEvent does the same for events sent by the page. Call markServiceCallStart before
 * the one-argument trackServiceEnd, or the time is counted from the instance's creation or from an
 * older mark.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.evtetec.id.android.log.DIDEventParams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ids that tie the SDK's service calls and lightbox pages together (an install id kept
 * across launches, a launch id and a conversation id for this process, a fresh correlation id per
 * call) and writes one log event per service call, with its timing and outcome.
 */
public class DIDStateManager implements DIDEventParams {

    private static final String TAG = DIDStateManager.class.getSimpleName();
    private static final String STATE_PREFS = "did_state";
    private static final String CONVERSATION_ID_HEADER = "conversation-id";
    private static final String CORRELATION_ID_HEADER = "correlation-id";

    /**
     * Created lazily under the class lock in getInstance; once it exists, the Context passed by
     * later callers is ignored.
     */
    private static DIDStateManager instance;

    private final String installId;
    private final String launchId = UUID.randomUUID().toString();
    private final String conversationId = UUID.randomUUID().toString();
    /**
     * Volatile so that a mark made on one thread is seen by a trackServiceEnd on another; only the
     * latest mark is kept, so overlapping calls overwrite each other's start.
     */
    private volatile long serviceCallStart = System.currentTimeMillis();

    private DIDStateManager(Context context) {
        // The application context is used, so the singleton holds no reference to the caller's
        // Activity.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(EVENT_PARAM_SDK_INSTALL_UUID, null);
        // On the first run there is no stored id; apply writes in the background, but the new id
        // is used from memory at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(EVENT_PARAM_SDK_INSTALL_UUID, id).apply();
        }
        installId = id;
    }

    public static synchronized DIDStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new DIDStateManager(context);
        }
        return instance;
    }

    public void markServiceCallStart() {
        serviceCallStart = System.currentTimeMillis();
    }

    /**
     * A call that got no answer: timed from the last markServiceCallStart, unsuccessful.
     */
    public void trackServiceEnd(String action) {
        track(action, serviceCallStart, false, null, null, null);
    }

    public void trackServiceEnd(String action, long startMillis, boolean success) {
        track(action, startMillis, success, null, null, null);
    }

    public void trackServiceEnd(String action, long startMillis, boolean success, String errorCodes, String errorCategory) {
        // Here the error codes come before the category, the reverse of track's order, and no info
        // is sent.
        track(action, startMillis, success, null, errorCategory, errorCodes);
    }

    public void trackServiceEnd(String action, long startMillis, boolean success, String info, String errorCategory, String errorCode) {
        track(action, startMillis, success, info, errorCategory, errorCode);
    }

    /**
     * Headers sent with guest-controller calls; never null.
     */
    public Map<String, String> getCurrentSessionIds() {
        Map<String, String> ids = new HashMap<>();
        ids.put(CONVERSATION_ID_HEADER, conversationId);
        // A new correlation id is made on each call, so no two requests share one; the
        // conversation id stays fixed for the instance's lifetime.
        ids.put(CORRELATION_ID_HEADER, UUID.randomUUID().toString());
        return ids;
    }

    /**
     * The ids as a query string, appended to the lightbox URL.
     */
    public String getCurrentStateQueryParam() {
        // getEncodedQuery returns only the percent-encoded key=value pairs joined by '&', with no
        // leading '?'.
        return new Uri.Builder()
                .appendQueryParameter(EVENT_PARAM_SDK_INSTALL_UUID, installId)
                .appendQueryParameter(EVENT_PARAM_MOBILE_LAUNCH_ID, launchId)
                .appendQueryParameter(EVENT_PARAM_CONVERSATION_ID, conversationId)
                .build().getEncodedQuery();
    }

    /**
     * An event the lightbox page reports (a JSON object), logged with this launch's ids.
     */
    public void trackDispatchEvent(String eventJSON) {
        // Page JSON that cannot be parsed is logged as an exception, and the event is dropped.
        try {
            JSONObject event = new JSONObject(eventJSON);
            addIds(event);
            Log.d(DIDLogger.tag(TAG), event.toString());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
    }

    private void track(String action, long startMillis, boolean success, String info, String errorCategory, String errorCodes) {
        try {
            // The process time is in milliseconds: a start of 1000 and a current time of 1450 give
            // 450; putOpt skips null values, so a successful call carries no error keys.
            JSONObject event = new JSONObject()
                    .put(EVENT_PARAM_ACTION_NAME, action)
                    .put(EVENT_PARAM_PROCESS_TIME, System.currentTimeMillis() - startMillis)
                    .put(EVENT_PARAM_SUCCESS, success)
                    .putOpt(EVENT_PARAM_ERROR_INFO, info)
                    .putOpt(EVENT_PARAM_ERROR_CATEGORY, errorCategory)
                    .putOpt(EVENT_PARAM_ERROR_CODES, errorCodes);
            addIds(event);
            Log.d(DIDLogger.tag(TAG), event.toString());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
    }

    private void addIds(JSONObject event) throws JSONException {
        // put overwrites any key of the same name already in a page event, so the page cannot
        // replace these ids; putOpt omits the client id when it is null.
        event.put(EVENT_PARAM_SDK_INSTALL_UUID, installId)
                .put(EVENT_PARAM_MOBILE_LAUNCH_ID, launchId)
                .put(EVENT_PARAM_CONVERSATION_ID, conversationId)
                .putOpt(EVENT_PARAM_CLIENT_ID, DIDSessionConfig.getClientId());
        // The SWID is added only for a logged-in guest, and putOpt leaves it out when the token
        // has none, since getSWID returns null for a missing or empty value.
        if (DIDGuest.getInstance().isLoggedIn()) {
            event.putOpt(EVENT_PARAM_SWID, DIDGuest.getInstance().getToken().getSWID());
        }
    }
}
