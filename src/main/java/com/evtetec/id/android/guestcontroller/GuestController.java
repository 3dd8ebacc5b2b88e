/*
 * Sends guest account, login, token and profile requests to the service at the base URL from
 * DIDSessionConfig.getGCBaseUrl(), and queues each request on a VolleyManager. The static methods
 * build GuestControllerRequest objects, queue them under TAG and pass results straight to a
 * GuestControllerListener. The instance methods build ImprovedGuestControllerRequest objects
 * through its Builder and queue them under GUEST_CONTROLLER_REQUEST_TRACKING_TAG; the login and
 * token calls clear that tag before they queue. Most methods read token, SWID, profile and etag
 * state from the DIDGuest singleton, and setProfile writes the server's reply back into it and
 * into the given storage. Many callbacks are re-posted to the main looper through a Handler before
 * the caller's listener runs.
 */
package com.evtetec.id.android.guestcontroller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.evtetec.id.android.DIDGuest;
import com.evtetec.id.android.DIDGuestProfile;
import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.DIDSessionManagerUnrecoverableFailure;
import com.evtetec.id.android.DIDStateManager;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.IDIDSessionManager;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerError;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerRequest;
import com.evtetec.id.android.improvedguestcontroller.ImprovedGuestControllerResponse;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.processor.DIDInternalElement;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evtetec.id.android.volley.VolleyManager;
import com.android.volley.toolbox.HttpHeaderParser;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
    GuestController API wrapper
 */
@DIDInternalElement
public class GuestController {

    /**
     * Serves as the log tag and also as the queue tag for the three static requests.
     * cancelPendingRequests in this class passes only the tracking tag below, never this one.
     */
    private static final String TAG = GuestController.class.getSimpleName();

    /**
     * Queue tag for every request the instance methods add. loginWithBlueCookie, refreshToken and
     * loginSSO pass it to cancelPendingRequests, so a new login also targets queued profile and
     * activity-status requests that carry the same tag.
     */
    private static final String GUEST_CONTROLLER_REQUEST_TRACKING_TAG =
            "com.evtetec.id.android.improvedguestcontroller.GUEST_CONTROLLER_REQUEST_TRACKING_TAG";

    public static final String RESPONSE_KEY = "response";
    public static final String HEADERS_KEY = "headers";
    public static final String STATUS_KEY = "status";

    /**
     * Fetched once in the constructor and used by every instance method. The static methods
     * instead call VolleyManager.getInstance with their own context argument.
     */
    protected VolleyManager volleyManager;
    /**
     * Used to get the main looper for Handler posts and as the argument to
     * DIDStateManager.getInstance.
     */
    protected Context context;

    /**
     * Callback for the static methods. onErrorResponse can receive null (loginSocial with null
     * params, updateGuest without a usable token) or a GuestControllerError (refreshGuestData
     * without a usable token), and in those cases it is called synchronously before anything is
     * queued.
     */
    @DIDInternalElement
    public interface GuestControllerListener {

        void onResponse(GuestControllerResponse response);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Keeps the context and takes the VolleyManager instance for it, so an instance is ready to
     * queue requests as soon as it is built.
     */
    @DIDInternalElement
    public GuestController(Context context) {
        this.context = context;
        volleyManager = VolleyManager.getInstance(context);
    }

    /**
     * Returns null unless DIDGuest holds a token that has an access token. Otherwise it returns a
     * new mutable map with one entry, "Authorization" set to "BEARER " followed by the access
     * token. refreshGuestData and updateGuest check the same conditions first, so in those methods
     * the result is never null.
     */
    private static Map<String, String> getAuthorizationHeader() {
        Map<String, String> headers = null;

        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasAccessToken()) {
            headers = new HashMap<>();
            headers.put("Authorization", "BEARER " + DIDGuest.getInstance().getToken().getAccessToken());
        }

        return headers;
    }

    /**
     * When debug is off, the input is returned unchanged and may still be null. When debug is on,
     * "log-core-requests" is set to "true", and a map is created if none was passed. The caller's
     * map is changed in place, so in loginSocial the provided headers themselves gain the debug
     * entry.
     */
    private static Map<String, String> setHeader(Map<String, String> headers) {
        if (DIDSessionConfig.getDebug()) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("log-core-requests", "true");
        }
        return headers;
    }

    /**
     * Produces "<base>/guest". appendPath encodes each segment, so later segments such as a SWID
     * or refresh token are escaped and not taken as raw path text.
     */
    private static Uri.Builder getGuestControllerBaseGuestURL() {
        return Uri.parse(DIDSessionConfig.getGCBaseUrl()).buildUpon().appendPath("guest");
    }

    /**
     * Produces "<base>/configuration/site". getEditableProfileFields and setEditableProfileFields
     * both GET this to obtain the site's field configuration.
     */
    private static Uri.Builder getGuestControllerSiteConfigurationURL() {
        return Uri.parse(DIDSessionConfig.getGCBaseUrl()).buildUpon()
                .appendPath("configuration")
                .appendPath("site");
    }

    /**
     * Posts the params JSON to the social login endpoint without any Authorization header. Only
     * the optional debug header and the caller's headers are sent. Both outcomes reach the
     * listener on whatever thread Volley uses to deliver them; nothing is re-posted to the main
     * looper here.
     */
    @DIDInternalElement
    public static void loginSocial(Context context, Map<String, String> providedHeaders, JSONObject params, final GuestControllerListener listener) {

        // A null params object is reported at once as onErrorResponse(null), and no request is
        // queued.
        if (params == null) {
            listener.onErrorResponse(null);
        } else {
            // Built by string concatenation rather than Uri.Builder, so the path is not encoded
            // segment by segment.
            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/login/social";
            // Any params object containing an "email" key adds the query "?oneClick=true", giving
            // "<base>/guest/login/social?oneClick=true".
            if (params.has("email")) {
                url = url + "?oneClick=true";
            }

            GuestControllerRequest req = new GuestControllerRequest<>(Request.Method.POST, url,
                    GuestControllerResponse.class, setHeader(providedHeaders),
                    params.toString(),
                    new Response.Listener<GuestControllerResponse>() {
                        @Override
                        public void onResponse(GuestControllerResponse response) {
                            listener.onResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onErrorResponse(error);
                        }
                    });

            // Queued under TAG, so cancelPendingRequests on an instance does not pass a tag that
            // matches this request.
            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        }
    }

    /**
     * GETs "<base>/guest/<swid>" for the current guest. The request needs a token that has both a
     * SWID and an access token; otherwise the listener gets a GuestControllerError with
     * "AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN" synchronously.
     */
    @DIDInternalElement
    public static void refreshGuestData(Context context, Map<String, String> providedHeaders, final GuestControllerListener listener) {

        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasSWID() &&
                DIDGuest.getInstance().getToken().hasAccessToken()) {

            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/" + DIDGuest.getInstance().getToken().getSWID();

            // The order of steps sets which value wins: the bearer header comes first, then the
            // debug header, then the caller's headers through putAll. A provided "Authorization"
            // entry therefore replaces the bearer value built from DIDGuest.
            Map<String, String> headers = getAuthorizationHeader();
            headers = setHeader(headers);
            if (providedHeaders != null) {
                headers.putAll(providedHeaders);
            }

            GuestControllerRequest req = new GuestControllerRequest<>(Request.Method.GET, url,
                    GuestControllerResponse.class, headers,
                    null,
                    new Response.Listener<GuestControllerResponse>() {
                        @Override
                        public void onResponse(GuestControllerResponse response) {
                            listener.onResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onErrorResponse(error);
                        }
                    });

            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        } else {
            listener.onErrorResponse(new GuestControllerError("AUTHORIZATION_INVALID_OR_EXPIRED_TOKEN"));
        }

    }

    /**
     * Same token checks, URL and header order as refreshGuestData, but POSTs the guest JSON as the
     * body. When the token checks fail, the listener gets onErrorResponse(null) instead of a typed
     * error. A null guest throws NullPointerException at guest.toString() before anything is
     * queued.
     */
    @DIDInternalElement
    public static void updateGuest(Context context, Map<String, String> providedHeaders, JSONObject guest, final GuestControllerListener listener) {

        if (DIDGuest.getInstance().hasToken() && DIDGuest.getInstance().getToken().hasSWID() &&
                DIDGuest.getInstance().getToken().hasAccessToken()) {

            String url = DIDSessionConfig.getGCBaseUrl() + "/guest/" + DIDGuest.getInstance().getToken().getSWID();

            Map<String, String> headers = getAuthorizationHeader();
            headers = setHeader(headers);
            if (providedHeaders != null) {
                headers.putAll(providedHeaders);
            }

            GuestControllerRequest req = new GuestControllerRequest<>(Request.Method.POST, url,
                    GuestControllerResponse.class, headers,
                    guest.toString(),
                    new Response.Listener<GuestControllerResponse>() {
                        @Override
                        public void onResponse(GuestControllerResponse response) {
                            listener.onResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onErrorResponse(error);
                        }
                    });

            VolleyManager.getInstance(context).addToRequestQueue(req, TAG);
        } else {
            listener.onErrorResponse(null);
        }

    }

    /**
     * Passes only the tracking tag, so requests from the instance methods are targeted while the
     * static ones queued under TAG are not.
     */
    @DIDInternalElement
    public void cancelPendingRequests() {
        this.volleyManager.cancelPendingRequests(GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
    }
    /**
     * Submits login request with an existing blueCookie
     *
     * @param blueCookie       blue cookie value
     * @param currentSessionIds current guest session cookies
     * @param listener    success response listener
     * @param errorListener error response listener
     */
    @DIDInternalElement
    public void loginWithBlueCookie(String blueCookie, Map<String, String> currentSessionIds,
                                    Response.Listener<ImprovedGuestControllerResponse> listener,
                                    Response.ErrorListener errorListener) {
        // The cancel runs before the null check, so a null blueCookie still targets pending
        // tracked requests and then queues nothing. Otherwise the body is {"blueCookie": value},
        // the session IDs become the headers, and the caller's listeners are attached directly
        // without a main-looper post.
        volleyManager.cancelPendingRequests(GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
        if (blueCookie != null) {
            Map<String, String> params = new HashMap<>();
            params.put("blueCookie", blueCookie);

            Uri.Builder url = getGuestControllerBaseGuestURL()
                    .appendPath("login")
                    .appendPath("blue");
            ImprovedGuestControllerRequest request = new ImprovedGuestControllerRequest.Builder(
                    ImprovedGuestControllerRequest.RequestMethod.POST, url.toString())
                    .requestBody(new JSONObject(params))
                    .headers(currentSessionIds)
                    .listener(listener)
                    .errorListener(errorListener)
                    .build();

            volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
        }
    }

    //-------------------------- Profile --------------------------

    @DIDInternalElement
    public void getEditableProfileFields(final IDIDSessionManager.RequestSuccess<JSONObject> successAction,
            final IDIDSessionManager.RequestFailure failureAction) {
        // Throws UnsupportedOperationException on the calling thread when no guest is logged in.
        // Otherwise it GETs the site configuration and combines it with the guest's current
        // profile into a DIDGuestProfile, whose client JSON is delivered on the main looper. The
        // start time feeds trackServiceEnd in both callbacks.
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Method requires Guest Login.");
            throw new UnsupportedOperationException("Method requires Guest Login.");
        }
        final long serviceCallStartTime = System.currentTimeMillis();
        final DIDStateManager stateManager = DIDStateManager.getInstance(context);

        ImprovedGuestControllerRequest request = new ImprovedGuestControllerRequest.Builder(
                ImprovedGuestControllerRequest.RequestMethod.GET,
                getGuestControllerSiteConfigurationURL().toString())
                .listener(new Response.Listener<ImprovedGuestControllerResponse>() {
                    @Override
                    public void onResponse(ImprovedGuestControllerResponse response) {
                        // The call is tracked as a success before the response is parsed, so a
                        // later exception in the try block still counts as a successful service
                        // call.
                        stateManager.trackServiceEnd("event:get-editableprofilefields", serviceCallStartTime,
                                true);
                        // With a null successAction the response is dropped after tracking, and
                        // failureAction is not called even if parsing would have failed.
                        if (successAction != null) {
                            try {
                                JSONObject c = response.getData();

                                // getString throws JSONException when the profile JSON has no
                                // "swid", which leads to the ILLEGAL_DATA failure below.
                                String swid = DIDGuest.getInstance().getProfileJSON().getString("swid");
                                String etag = DIDGuest.getInstance().getEtag();
                                JSONObject guest = DIDGuest.getInstance().getProfileJSON();
                                final JSONObject displayName  = DIDGuest.getInstance().getDisplayNameJSON();

                                // Joins the guest's stored profile data with the site
                                // configuration c returned by this request.
                                final DIDGuestProfile profile = new DIDGuestProfile(swid, etag, displayName, guest, c);
                                Handler mainHandler = new Handler(context.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        successAction.success(profile.toClientJSON());
                                    }
                                };
                                mainHandler.post(myRunnable);
                            } catch (Exception ex) {
                                DIDLogger.logException(TAG, ex);
                                if (failureAction != null) {
                                    Handler mainHandler = new Handler(context.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run () {
                                            failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                                    "GC_CODE_OR_CONFIG_ERROR", "ILLEGAL_DATA"));
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            }
                        }
                    }
                })
                .errorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Wraps the VolleyError to get its success flag, formatted errors and
                        // category for tracking. failureAction is then called directly, without
                        // the Handler post that the success path uses.
                        ImprovedGuestControllerError guestControllerError = new ImprovedGuestControllerError(error);
                        stateManager.trackServiceEnd("event:get-editableprofilefields", serviceCallStartTime,
                                guestControllerError.isSuccess(), guestControllerError.getFormattedErrors(),
                                guestControllerError.getKeyErrorCategory());
                        if (failureAction != null) {
                            failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                    guestControllerError.getKeyErrorCategory(),
                                    guestControllerError.getKeyErrorCode()));
                        }
                    }
                })
                .build();

        volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
    }

    /**
     * Two requests run in sequence. First a GET of the site configuration, then, in its listener,
     * setProfile POSTs a profile built from the caller's data, the guest's current profile and
     * that configuration. The login check and the null-data check throw on the calling thread. The
     * entry log uses data.toString(2), which can throw JSONException, and this is why the method
     * declares Exception.
     */
    @DIDInternalElement
    public void setEditableProfileFields(final JSONObject data, final DIDGuestDataStorageStrategy storage,
            final IDIDSessionManager.RequestSuccess<JSONObject> successAction,
            final IDIDSessionManager.RequestFailure failureAction) throws Exception {

        Log.i(TAG, String.format("ENTER setProfileFields  profile: %s", data != null ? data.toString(2) : null));
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Method requires Guest Login.");
            throw new UnsupportedOperationException("Method requires Guest Login.");
        }

        if (data == null) {
            Log.e(TAG, "Parameter 'data' is required.");
            throw new InvalidParameterException("Parameter 'data' is required.");


        }
        final long serviceCallStartTime = System.currentTimeMillis();
        final DIDStateManager stateManager = DIDStateManager.getInstance(context);


        Response.Listener<ImprovedGuestControllerResponse> listener = new Response.Listener<ImprovedGuestControllerResponse>() {
            @Override
            public void onResponse(ImprovedGuestControllerResponse response) {
                // Tracked under the "get" event name because this callback ends the configuration
                // fetch. setProfile tracks its own request only on its error path, under
                // "event:set-editableprofilefields".
                stateManager.trackServiceEnd("event:get-editableprofilefields", serviceCallStartTime,
                        true);
                    try {
                        JSONObject c = response.getData();

                        String swid = DIDGuest.getInstance().getProfileJSON().getString("swid");
                        String etag = DIDGuest.getInstance().getEtag();
                        JSONObject guest = DIDGuest.getInstance().getProfileJSON();
                        final JSONObject displayName  = DIDGuest.getInstance().getDisplayNameJSON();

                        // Unlike getEditableProfileFields, the caller's data is passed in too, so
                        // the profile carries the requested changes.
                        final DIDGuestProfile profile = new DIDGuestProfile(data,swid, etag, displayName, guest, c);

                        // setProfile runs inside this listener, so its exceptions, including the
                        // JSONException it rethrows, land in the catch below and are reported as
                        // ILLEGAL_DATA.
                        setProfile( profile, storage, successAction, failureAction);

                    } catch (Exception ex) {
                        DIDLogger.logException(TAG, ex);
                        if (failureAction != null) {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run () {
                                    failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                            "GC_CODE_OR_CONFIG_ERROR", "ILLEGAL_DATA"));
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
            }
        };

        // Unlike getEditableProfileFields, the failure here is posted to the main looper, with
        // category and code taken from the wrapped error.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                final ImprovedGuestControllerError guestControllerError = new ImprovedGuestControllerError(error);
                stateManager.trackServiceEnd("event:get-editableprofilefields", serviceCallStartTime,
                        guestControllerError.isSuccess(), guestControllerError.getFormattedErrors(),
                        guestControllerError.getKeyErrorCategory());
                if (failureAction != null) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run () {
                            failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                    guestControllerError.getKeyErrorCategory(),
                                    guestControllerError.getKeyErrorCode()));
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        };


        ImprovedGuestControllerRequest request = new ImprovedGuestControllerRequest.Builder(
                ImprovedGuestControllerRequest.RequestMethod.GET,
                getGuestControllerSiteConfigurationURL().toString())
                .listener(listener)
                .errorListener(errorListener)
                .build();

        volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);

    }

    /**
     * Returns without calling either action when no guest is logged in, so the caller then gets no
     * callback at all. A null profile throws NullPointerException from the log call at the start,
     * and the listener in setEditableProfileFields turns that into an ILLEGAL_DATA failure.
     */
    private void setProfile( final DIDGuestProfile profile, final DIDGuestDataStorageStrategy storage,
            final IDIDSessionManager.RequestSuccess<JSONObject> successAction,
            final IDIDSessionManager.RequestFailure failureAction) throws Exception {

        Log.d(TAG, String.format("setProfile input profile: %s", profile.toString() ));
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Attempting to update profile fields when there's no guest logged in.");
            return;
        }
        if (profile == null) {
            Log.e(TAG, "Profile parameter is required.");
            return;
        }
        else {
            JSONObject requestBody = new JSONObject();

            try {
                // toGuestControllerJSON can throw JSONException, which is logged and rethrown by
                // the catch at the end of this method.
                requestBody = profile.toGuestControllerJSON();

                Map<String, String> headers = new HashMap<>();
                // The access token is read without the hasToken and hasAccessToken checks that the
                // static methods make; the only guard is isLoggedIn above.
                headers.put("Authorization", "BEARER " + DIDGuest.getInstance().getToken().getAccessToken());
                // POSTs to "<base>/guest/<swid>", the same resource that refreshGuestData reads
                // and updateGuest writes.
                Uri.Builder url = getGuestControllerBaseGuestURL()
                        .appendPath(DIDGuest.getInstance().getToken().getSWID());
                // only header names are logged, the values carry the access token
                Log.d(TAG, String.format("setProfileFields:\nurl:%s\nheaders:%s\nrequest:%s", url.toString(),
                        headers.keySet().toString(), requestBody.toString(2)));


                // Used only by the error listener; the success path records no trackServiceEnd.
                final long serviceCallStartTime = System.currentTimeMillis();
                final DIDStateManager stateManager = DIDStateManager.getInstance(context);

                ImprovedGuestControllerRequest request = new ImprovedGuestControllerRequest.Builder(
                        ImprovedGuestControllerRequest.RequestMethod.POST, url.toString())
                        .headers(headers)
                        .requestBody(requestBody)
                        .listener(new Response.Listener<ImprovedGuestControllerResponse>() {
                            @Override
                            public void onResponse(ImprovedGuestControllerResponse response) {
                                try {
                                    JSONObject responseData = response.getData();
                                    // getString throws when the reply has no "etag", and the catch
                                    // then reports a failure even though the server accepted the
                                    // update. A changed etag is copied into the profile so that
                                    // toClientJSON returns the server's current value.
                                    String etag = responseData.getString("etag");
                                    String etag_old = profile.getEtag();
                                    if (!etag.equals(etag_old) ) {
                                        profile.setEtag(etag);
                                    }
                                    Log.i(TAG, String.format("GuestController Response:\n%s",
                                            responseData.toString(2)));
                                    // DIDGuest is updated first and its full guest JSON is
                                    // persisted afterwards, so storage receives the post-update
                                    // state. Swapping the two lines would store the old guest
                                    // data.
                                    DIDGuest.getInstance().update(responseData);
                                    storage.setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                                    if (successAction != null) {
                                        Handler mainHandler = new Handler(context.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                successAction.success(profile.toClientJSON());
                                            }
                                        };
                                        mainHandler.post(myRunnable);
                                    }
                                } catch (final Exception ex) {
                                    DIDLogger.logException(TAG, ex);
                                    if (failureAction != null) {
                                        Handler mainHandler = new Handler(context.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The failure carries the exception's toString() and
                                                // message in place of a category and code.
                                                failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                                        ex.toString(), ex.getMessage()));
                                            }

                                        };
                                        mainHandler.post(myRunnable);

                                    }

                                }
                            }
                        })
                        .errorListener(new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    final ImprovedGuestControllerError  guestControllerError = new ImprovedGuestControllerError(error);
                                    // Tracked before the body is parsed, so the metrics are
                                    // recorded even if the parsing below throws.
                                    stateManager.trackServiceEnd("event:set-editableprofilefields", serviceCallStartTime,
                                            guestControllerError.isSuccess(), guestControllerError.getFormattedErrors(),
                                            guestControllerError.getKeyErrorCategory());


                                    // The raw error body is decoded with the charset from the
                                    // response headers. With no networkResponse, for example after
                                    // a timeout, this throws NullPointerException, and the catch
                                    // reports the exception text in place of guestControllerError.
                                    String json = new String(error.networkResponse.data,
                                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    JSONObject response = new JSONObject(json);
                                    Log.e(TAG, String.format("ERROR*** setEditableProfileFields FAILED", response.toString(2)));
                                    // optJSONObject returns null for a missing or non-object
                                    // field, so either part of the error body may be absent
                                    // without throwing.
                                    JSONObject response_data = response.optJSONObject("data");
                                    JSONObject response_errors = response.optJSONObject("error");

                                    // An error reply that still carries data updates the profile's
                                    // etag to the server's value.
                                    if (response_data != null) {
                                        String etag = response_data.optString("etag");
                                        String etag_old = profile.getEtag();
                                        if (! etag.equals(etag_old) ) {
                                            profile.setEtag( etag);
                                        }
                                    }
                                    if (response_errors != null) {
                                        Log.wtf(TAG, String.format("*** setEditableProfileFields failed:\n%s",
                                                response_errors.toString( 2 ) ) );
                                    }

                                    if (failureAction != null) {
                                        Handler mainHandler = new Handler(context.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // This path passes the whole wrapped error, not a
                                                // category and code, when the body parsed without an
                                                // exception.
                                                failureAction.failure(new DIDSessionManagerUnrecoverableFailure(guestControllerError));
                                            }
                                        };
                                        mainHandler.post(myRunnable);

                                    }
                                } catch (final Exception ex) {
                                    DIDLogger.logException(TAG, ex);
                                    if (failureAction != null) {
                                        Handler mainHandler = new Handler(context.getMainLooper());
                                        Runnable myRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                failureAction.failure(new DIDSessionManagerUnrecoverableFailure(
                                                        ex.toString(), ex.getMessage()));
                                            }

                                        };
                                        mainHandler.post(myRunnable);
                                    }

                                }


                            }

                        })
                        .build();
                volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);



            } catch (final JSONException ex) {
                DIDLogger.logException(TAG, ex);
                // Rethrown so that the calling listener in setEditableProfileFields reports it as
                // ILLEGAL_DATA.
                throw ex;
            }
        }
    }

    //-------------------------- Refresh Token --------------------------

    /**
     * Submits refreshToken request
     *
     * @param refreshToken   refreshToken guest session cookie
     * @param blueCookie     blueCookie guest session cookie
     * @param currentSessionIds current guest session cookies
     * @param success       success response listener
     * @param failure       error response listener
     */
    @DIDInternalElement
    public void refreshToken(String refreshToken, String blueCookie, Map<String, String> currentSessionIds,
                             final Response.Listener<ImprovedGuestControllerResponse> success,
                             Response.ErrorListener failure) {

        // Invalid arguments only log: there is no callback, and nothing is cancelled, because the
        // cancel call sits in the valid branch. This differs from loginSSO, which cancels before
        // validating. Either refreshToken or blueCookie must be non-empty, and currentSessionIds
        // must be non-null.
        if (DIDUtils.isNullOrEmpty(refreshToken) && DIDUtils.isNullOrEmpty(blueCookie)) {
            Log.e(DIDLogger.tag(TAG), "either refreshToken or blueCookie must be specified");
        } else if (currentSessionIds == null) {
            Log.e(DIDLogger.tag(TAG), "currentSessionIds parameter invalid");
        } else {
            volleyManager.cancelPendingRequests(GUEST_CONTROLLER_REQUEST_TRACKING_TAG);

            // Re-posts the outcome to the main looper and tolerates a null success listener. The
            // failure wrapper below does the same for errors.
            Response.Listener<ImprovedGuestControllerResponse> localSuccessListener =
                    new Response.Listener<ImprovedGuestControllerResponse>() {
                        @Override
                        public void onResponse(final ImprovedGuestControllerResponse response) {

                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() { if (success != null) { success.onResponse(response);}
                                } };
                            mainHandler.post( myRunnable );

                        }
                    };

            Response.ErrorListener localErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() { if (failure != null) { failure.onErrorResponse(error);}
                        } };
                    mainHandler.post( myRunnable );

                }
            };

            Uri.Builder url = getGuestControllerBaseGuestURL();
            Map<String, String> params = new HashMap<>();

            // A non-empty refreshToken takes priority. With both values set, the request goes to
            // "<base>/guest/refresh-auth/<refreshToken>" with no body and blueCookie is ignored.
            // With only blueCookie, it goes to "<base>/guest/login/blue" with {"blueCookie":
            // value}.
            if (!DIDUtils.isNullOrEmpty(refreshToken)) {
                url.appendPath("refresh-auth")
                        .appendPath(refreshToken);
            } else {
                url.appendPath("login")
                        .appendPath("blue");
                params.put("blueCookie", blueCookie);
            }

            ImprovedGuestControllerRequest.Builder builder = new ImprovedGuestControllerRequest
                    .Builder(ImprovedGuestControllerRequest.RequestMethod.POST, url.toString())
                    .headers(currentSessionIds)
                    .listener(localSuccessListener)
                    .errorListener(localErrorListener);

            // params is filled only on the blue-cookie branch, so the refresh-auth POST is sent
            // with no JSON body.
            if (!params.isEmpty()) {
                builder.requestBody(new JSONObject(params));
            }

            ImprovedGuestControllerRequest request = builder.build();

            volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
        }
    }

    /**
     * Submits login request with a refreshToken
     *
     * @param refreshToken  guest session cookie
     * @param currentSessionIds current guest session cookies
     * @param success       success response listener
     * @param failure       error response listener
     */
    @DIDInternalElement
    public void loginSSO(String refreshToken, Map<String, String> currentSessionIds,
                         final Response.Listener<ImprovedGuestControllerResponse> success,  Response.ErrorListener failure) {
        // The cancel runs before validation, so even a call with an empty refreshToken or null
        // session IDs targets pending tracked requests. Such a call then only logs, without
        // invoking either listener.
        volleyManager.cancelPendingRequests(GUEST_CONTROLLER_REQUEST_TRACKING_TAG);

        if (DIDUtils.isNullOrEmpty(refreshToken)) {
            Log.e(DIDLogger.tag(TAG), "refreshToken parameter invalid");
        } else if (currentSessionIds == null) {
            Log.e(DIDLogger.tag(TAG), "currentSessionIds parameter invalid");
        } else {
            Response.Listener<ImprovedGuestControllerResponse> successListener =
                    new Response.Listener<ImprovedGuestControllerResponse>() {
                        @Override
                        public void onResponse(final ImprovedGuestControllerResponse response) {

                            Handler mainHandler = new Handler(context.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() { if (success != null) { success.onResponse(response);}
                                } };
                            mainHandler.post( myRunnable );

                        }
                    };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    Handler mainHandler = new Handler(context.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() { if (failure != null) { failure.onErrorResponse(error);}
                        } };
                    mainHandler.post( myRunnable );

                }
            };

            Uri.Builder url = getGuestControllerBaseGuestURL();
            Map<String, String> params = new HashMap<>();

            // Posts to "<base>/guest/login/refreshToken" with {"refreshToken": value} as the body.
            url.appendPath("login")
                    .appendPath("refreshToken");
            params.put("refreshToken", refreshToken);

            ImprovedGuestControllerRequest.Builder builder = new ImprovedGuestControllerRequest
                    .Builder(ImprovedGuestControllerRequest.RequestMethod.POST, url.toString())
                    .headers(currentSessionIds)
                    .listener(successListener)
                    .errorListener(errorListener);

            // params was filled just above, so this check passes in every call and the body is set
            // each time.
            if (!params.isEmpty()) {
                builder.requestBody(new JSONObject(params));
            }

            ImprovedGuestControllerRequest request = builder.build();

            volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);
        }

    }

    /**
     * Returns after logging, with no callback, when no guest is logged in. The login check uses
     * DIDGuest, but the bearer token and SWID sent come from the arguments, not from DIDGuest.
     * Outcomes are re-posted to the main looper, and null listeners are tolerated.
     */
    @DIDInternalElement
    public void getActivityStatus (String activityCode, String accessToken, String swid, final Response.Listener<ImprovedGuestControllerResponse> success,  Response.ErrorListener failure){
        if (!DIDGuest.getInstance().isLoggedIn()) {
            Log.e(TAG, "Attempting to get activity status when there's no guest logged in.");
            return;
        }

        Response.Listener<ImprovedGuestControllerResponse> successListener =
                new Response.Listener<ImprovedGuestControllerResponse>() {
                    @Override
                    public void onResponse(final ImprovedGuestControllerResponse response) {

                        Handler mainHandler = new Handler(context.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() { if (success != null) { success.onResponse(response);}
                            } };
                        mainHandler.post( myRunnable );

                    }
                };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() { if (failure != null) { failure.onErrorResponse(error);}
                    } };
                mainHandler.post( myRunnable );

            }
        };

        Map<String, String> headers = new HashMap<>();

        headers.put("Authorization", "BEARER " + accessToken);

        // Builds "<base>/guest/activity-permission/<swid>?activityCode=<code>".
        // appendQueryParameter encodes the code.
        Uri.Builder url = getGuestControllerBaseGuestURL()
                .appendPath("activity-permission")
                .appendPath(swid)
                .appendQueryParameter("activityCode",activityCode);

        ImprovedGuestControllerRequest request = new ImprovedGuestControllerRequest.Builder(
                ImprovedGuestControllerRequest.RequestMethod.GET, url.toString())
                .headers(headers)
                .listener(successListener)
                .errorListener(errorListener)
                .build();

        // Queued under the tracking tag, so a later login or token call that cancels that tag also
        // targets this request.
        volleyManager.addToRequestQueue(request, GUEST_CONTROLLER_REQUEST_TRACKING_TAG);


    }
}
