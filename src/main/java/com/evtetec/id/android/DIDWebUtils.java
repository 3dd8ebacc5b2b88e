/*
 * Stateless helpers used around lightbox requests. They check connectivity before a request and
 * report a no-network failure to the session delegates. They also tell silent requests apart from
 * those that show a page, and turn request and result codes into readable names for logs. Finally
 * they decide which URLs the lightbox web view must not load and hand those to the system instead.
 * The request and result constants come from the two interfaces the class implements, so the
 * switch cases can use them without qualification.
 */
package com.evtetec.id.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.constants.DIDResponseCode;

/**
 * Network and request-code helpers of the SDK.
 */
public final class DIDWebUtils implements DIDRequestCode, DIDResponseCode {

    private static final String TAG = DIDWebUtils.class.getSimpleName();

    /**
     * Only static members; no instances are made.
     */
    private DIDWebUtils() {
    }

    public static boolean isConnected(Context context) {
        // getSystemService can return null; in that case, or when there is no active network, the
        // result is false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Tells the delegates that the request could not start for lack of a network (code 7).
     */
    public static void reportNetworkError(Context context, DIDRequest request) {
        // The same code 7 serves as the response code and as the exception code; getResultCodeStr
        // names it RESULT_NO_NETWORK.
        DIDSessionDelegateManager.getInstance(context).sendResponse(new DIDResponse(7, request, new DIDException(7)));
    }

    /**
     * Requests that need no page of their own: the newsletter opt-in (263) and the guest data
     * refresh (513), which a bound DIDService handles.
     */
    public static boolean isSilentRequest(int requestCode) {
        // Every other code, known or unknown, counts as needing a page.
        return requestCode == REQUEST_NEW_PROSPECT || requestCode == REQUEST_REFRESH_GUEST_DATA;
    }

    public static String getRequestCodeStr(int requestCode) {
        String name;
        // Java rejects duplicate case labels, so each request constant listed here has its own
        // value.
        switch (requestCode) {
            case REQUEST_CODE_NO_OP: name = "REQUEST_CODE_NO_OP"; break;
            case REQUEST_LOGIN: name = "REQUEST_LOGIN"; break;
            case REQUEST_REAUTH: name = "REQUEST_REAUTH"; break;
            case REQUEST_UPDATE_PROFILE: name = "REQUEST_UPDATE_PROFILE"; break;
            case REQUEST_CREATE_PROFILE: name = "REQUEST_CREATE_PROFILE"; break;
            case REQUEST_FORGOT_USERNAME: name = "REQUEST_FORGOT_USERNAME"; break;
            case REQUEST_FORGOT_PASSWORD: name = "REQUEST_FORGOT_PASSWORD"; break;
            case REQUEST_UPDATE_DISPLAYNAME: name = "REQUEST_UPDATE_DISPLAYNAME"; break;
            case REQUEST_NEW_PROSPECT: name = "REQUEST_NEW_PROSPECT"; break;
            case REQUEST_SOCIAL_REGISTRATION: name = "REQUEST_SOCIAL_REGISTRATION"; break;
            case REQUEST_ACTIVITY_PERMISSION: name = "REQUEST_ACTIVITY_PERMISSION"; break;
            case REQUEST_REFRESH_GUEST_DATA: name = "REQUEST_REFRESH_GUEST_DATA"; break;
            case REQUEST_PPU: name = "REQUEST_PPU"; break;
            case REQUEST_LOW_TRUST: name = "REQUEST_LOW_TRUST"; break;
            case REQUEST_SSO_LOGIN: name = "REQUEST_SSO_LOGIN"; break;
            case REQUEST_PPU_SSO_LOGIN: name = "REQUEST_PPU_SSO_LOGIN"; break;
            case REQUEST_FACEBOOK_LOGIN: name = "REQUEST_FACEBOOK_LOGIN"; break;
            case REQUEST_GOOGLE_LOGIN: name = "REQUEST_GOOGLE_LOGIN"; break;
            // A code that matches no case keeps its number, so logs still show the raw value.
            default: name = "REQUEST_UNKNOWN"; break;
        }
        return name + "(" + requestCode + ")";
    }

    public static String getResultCodeStr(int resultCode) {
        String name;
        // Named constants are mixed with literal codes (7 and -1 through -15); because duplicate
        // case labels do not compile, none of the named constants equals one of those literals.
        switch (resultCode) {
            case RESULT_CANCELED: name = "RESULT_CANCELED"; break;
            case RESULT_LOGGED_IN: name = "RESULT_LOGGED_IN"; break;
            case 7: name = "RESULT_NO_NETWORK"; break;
            case RESULT_PROFILE_CREATE: name = "RESULT_PROFILE_CREATE"; break;
            case RESULT_PROFILE_UPDATE: name = "RESULT_PROFILE_UPDATE"; break;
            case RESULT_LOW_TRUST: name = "RESULT_LOW_TRUST"; break;
            case RESULT_OPT_IN: name = "RESULT_OPT_IN"; break;
            case RESULT_REAUTH: name = "RESULT_REAUTH"; break;
            case RESULT_REFRESH: name = "RESULT_REFRESH"; break;
            case RESULT_REFRESH_GUEST_DATA_SUCCESS: name = "RESULT_REFRESH_GUEST_DATA_SUCCESS"; break;
            case RESULT_REFRESH_GUEST_DATA_FAILURE: name = "RESULT_REFRESH_GUEST_DATA_FAILURE"; break;
            case RESULT_LOG_OUT_HANDLED: name = "RESULT_LOG_OUT_HANDLED"; break;
            case -1: name = "ERROR_UNKNOWN"; break;
            case -2: name = "ERROR_HOST_LOOKUP"; break;
            case -3: name = "ERROR_UNSUPPORTED_AUTH_SCHEME"; break;
            case -4: name = "ERROR_AUTHENTICATION"; break;
            case -5: name = "ERROR_PROXY_AUTHENTICATION"; break;
            case -6: name = "ERROR_CONNECT"; break;
            case -7: name = "ERROR_IO"; break;
            case -8: name = "ERROR_TIMEOUT"; break;
            case -9: name = "ERROR_REDIRECT_LOOP"; break;
            case -10: name = "ERROR_UNSUPPORTED_SCHEME"; break;
            case -11: name = "ERROR_FAILED_SSL_HANDSHAKE"; break;
            case -12: name = "ERROR_BAD_URL"; break;
            case -13: name = "ERROR_FILE"; break;
            case -14: name = "ERROR_FILE_NOT_FOUND"; break;
            case -15: name = "ERROR_TOO_MANY_REQUESTS"; break;
            default: name = "RESULT_UNKNOWN"; break;
        }
        // Every result has the form NAME(code), so the number stays visible even under
        // RESULT_UNKNOWN.
        return name + "(" + resultCode + ")";
    }

    /**
     * Decides whether a URL the lightbox wants to open leaves the web view: anything that is not
     * http(s) on the lightbox's own host. Such a URL is handed to the system (ACTION_VIEW) here, and
     * true is returned so the web view does not load it.
     */
    public static boolean externalTargetUrl(Context context, String url) {
        // Uri.parse does not validate its input; a string without a scheme yields a null scheme,
        // fails the check below and is treated as external.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only the scheme and host are compared, the host case-insensitively, so a same-host http
        // or https URL with any path or port stays in the web view; if the base URL has no host,
        // equalsIgnoreCase gets null and every URL goes external.
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(DIDSessionConfig.getLBBaseUrl()).getHost())) {
            return false;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity; without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(DIDLogger.tag(TAG), "No application can open " + url);
        }
        return true;
    }
}
