package com.evtetec.id.android;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.evtetec.id.android.constants.DIDGuestConst;
import com.evtetec.id.android.gintonic.annotation.DIDTrace;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper for the guest JSONObject.
 */
public final class DIDGuest implements DIDGuestConst {

    private static final String TAG = DIDGuest.class.getSimpleName();
    private static final String S2_COOKIE_ENCODING_CHAR_SET = "UTF-8";

    // The low trust infusion tracker
    private boolean isLowTrust = false;

    private static DIDGuest instance = null;

    private JSONObject guest;

    private DIDGuest() {}

    /**
     * Lazy singleton with no synchronization; two threads calling this at once can each build an
     * instance, so it is only sound from a single thread.
     */
    public static DIDGuest getInstance() {
        if (instance == null) {
            instance = new DIDGuest();
        }
        return instance;
    }

    /**
     * Updates the guest with the given guest JSONObject. Null values in the given guest will be
     * infused.
     *
     * @param newGuest  the new guest JSONObject to use in the update.
     * @throws GuestException if the given guest JSONObject is missing the token.
     */
    @DIDTrace
    public void update(final JSONObject newGuest) throws GuestException {
        // A null or empty guest clears the stored guest and never throws, so this is how callers
        // log the guest out.
        if (DIDUtils.isNullOrEmpty(newGuest)) {
            this.guest = null;
        } else {
            try {

                // If there is already a guest, infuse it into the given guest.
                if (this.hasGuest()) {

                    // Infuse based on the new guest.
                    Iterator<String> keys = newGuest.keys();

                    // First pass fills keys the new guest sends as JSON null with the old non-null
                    // value, so a partial update never wipes a known field.
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (newGuest.isNull(key)) {
                            if (!this.getGuestJSON().isNull(key)) {
                                newGuest.put(key, this.getGuestJSON().get(key));
                            }
                        }
                    }

                    // Infuse based on the old guest in case the new guest is missing fields altogether.
                    Iterator<String> oldKeys = this.getGuestJSON().keys();

                    // Second pass covers keys the new guest omits entirely; isNull is also true
                    // for absent keys, so old values are copied in. A field can therefore only be
                    // cleared by passing an empty guest.
                    while (oldKeys.hasNext()) {
                        String key = oldKeys.next();
                        if (newGuest.isNull(key)) {
                            if (!this.getGuestJSON().isNull(key)) {
                                newGuest.put(key, this.getGuestJSON().get(key));
                            }
                        }
                    }
                }

                // Carry the existing high trust timestamp over into the new token
                if (this.hasToken() && this.getToken().hasHighTrust()
                        && DIDUtils.hasKey(newGuest, DIDToken.TOKEN_KEY)) {
                    // Runs before setTokenTimestamps so the carried high trust value makes
                    // HIGH_TRUST_KEY present, and the new token keeps the old high trust time
                    // instead of getting a fresh one.
                    newGuest.getJSONObject(DIDToken.TOKEN_KEY).put(
                            DIDToken.HIGH_TRUST_KEY,
                            DIDUtils.toISO8601Time(this.getToken().getHighTrust()));
                }

                // The token is rewritten in place with local timestamps when the server left any
                // out.
                if (DIDUtils.hasKey(newGuest, DIDToken.TOKEN_KEY)) {
                    newGuest.put(DIDToken.TOKEN_KEY,
                            setTokenTimestamps(newGuest.getJSONObject(DIDToken.TOKEN_KEY)));
                }

            } catch (JSONException e) {
                // A JSON failure is only logged; the guest then still passes through validation,
                // so a half-infused guest can be stored.
                DIDLogger.logException(TAG, e);
            }

            // Validation runs after infusion, so a new guest without a token is still accepted if
            // the old guest had one to infuse.
            if (validGuestJSON(newGuest)) {
                this.guest = guaranteeS2EncodingSafety(newGuest);
            } else {
                throw new GuestException();
            }
        }
    }

    /**
     * Encodes the s2 cookie in case it isn't already.
     *
     * This will not encode the s2 cookie if it's already encoded to avoid
     * double-encoding.
     * @param guest used to extract the s2 cookie
     * @return the guest object with an encoded s2 cookie in it
     */
    @NonNull
    @VisibleForTesting
    protected JSONObject guaranteeS2EncodingSafety(final JSONObject guest) {
        // The same literal key is read by hasS2 and getS2.
        String DID_GUEST_S2_COOKIE_KEY = "s2";
        // optString yields an empty string when s2 is absent, so a guest without s2 gains an
        // encoded s2 entry here.
        String originalS2Cookie = guest.optString(DID_GUEST_S2_COOKIE_KEY);

        // Encoding is skipped when decoding would change the value, so a cookie already encoded is
        // not encoded a second time; for example "a%2Bb" decodes to "a+b" and is left as it is.
        if (!isURLEncoded(originalS2Cookie)) {
            try {
                // important to re-add it into the guest object in case it's not encoded properly
                guest.put(DID_GUEST_S2_COOKIE_KEY, URLEncoder.encode(originalS2Cookie, S2_COOKIE_ENCODING_CHAR_SET));
            } catch (JSONException e) {
                Log.d(TAG, "Could not add encoded s2 cookie back into guest object!", e);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "Something went wrong encoding the s2 cookie. Is the charset correct?", e);
            }
        }
        return guest;
    }

    private boolean isURLEncoded(String originalS2Cookie) {
        String decodedS2Cookie = null;
        try {
            // just in case the cookie isn't url encoded
            decodedS2Cookie = URLDecoder.decode(originalS2Cookie, S2_COOKIE_ENCODING_CHAR_SET).replace(' ', '+');
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Something went wrong decoding the s2 cookie. Is the charset correct?", e);
        } catch (IllegalArgumentException e) {
            // a malformed percent sequence means the cookie is not encoded yet
            return false;
        }

        // On a charset failure the decoded value stays null, this returns true, and the cookie is
        // treated as already encoded.
        return !originalS2Cookie.equals(decodedS2Cookie);
    }

    /**
     * Sets the token timestamps.
     *
     * @param token  the given token as a JSONObject
     */
    private JSONObject setTokenTimestamps(JSONObject token) {

        // If any timestamps are not present, set them locally
        if (!DIDUtils.hasKey(token, DIDToken.CREATED_KEY)
                || !DIDUtils.hasKey(token, DIDToken.EXPIRES_KEY)
                || !DIDUtils.hasKey(token, DIDToken.REFRESH_TOKEN_EXPIRES_KEY)) {

            // All three expiry values and the trust stamp are reset together whenever any one of
            // them is missing, even those the server did send.
            DIDToken newToken = new DIDToken(token);

            newToken.setCreated();
            newToken.setExpired();
            newToken.setRefreshExpires();

            // If the token is NOT low trust and has no HT timestamp, set the HT timestamp
            if (!isLowTrust && !DIDUtils.hasKey(token, DIDToken.HIGH_TRUST_KEY)) {
                newToken.setHighTrust();

                // Otherwise set the LT timestamp
            } else if (!DIDUtils.hasKey(token, DIDToken.HIGH_TRUST_KEY))
                newToken.setLowTrust();

            return newToken.getTokenJSON();
        }
        return token;
    }

    /**
     * Get the guest JSON.
     *
     * @return the guest JSONObject or null if it has not been set.
     */
    public JSONObject getGuestJSON() {
        return this.guest;
    }

    /**
     * Get the lowest number of seconds before token expiration.
     *
     * @return the minimum number of seconds before the token expires.
     */
    public long secondsUntilTokenExpiration() {
        // Returns 0 with no guest or token, and isAccessTokenExpired treats 0 as not expired.
        return (this.hasGuest() && this.hasToken()) ?
                this.getToken().secondsUntilTokenExpiration() : 0;
    }

    /**
     * Get the number of seconds until the refresh token expires.
     */
    public long secondsUntilRefreshTokenExpiration () {
        // Unlike the access token variant this has no guest or token check, so it relies on
        // DIDToken coping with a null token JSON.
        return this.getToken().getSecondsUntilRefreshTokenExpiration();
    }

    /**
     * Returns whether or not the token is expired.
     */
    public boolean isAccessTokenExpired() {
        return (this.secondsUntilTokenExpiration() < 0);
    }

    /**
     * Returns whether or not the refresh token is expired.
     */
    public boolean isRefreshTokenExpired() {
        return (this.secondsUntilRefreshTokenExpiration() < 0);
    }

    /**
     * Get the number of seconds until low trust expires.
     */
    public long secondsUntilLowTrust() {
        return (this.hasGuest() && this.hasToken()) ?
                this.getToken().secondsUntilLowTrust() : 0;
    }

    /**
     * Get the token JSONObject.
     *
     * @return the token JSONObject or null if it has not been set.
     */
    public JSONObject getTokenJSON() {
        if (this.hasToken()) {
            try {
                return guest.getJSONObject(DIDToken.TOKEN_KEY);
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Get the token wrapper object.
     *
     * @return the DIDToken wrapper for the token JSONObject.
     */
    public DIDToken getToken() {
        // A new wrapper is built on every call; with no token it wraps null.
        return new DIDToken(this.getTokenJSON());
    }

    /**
     * Get the profile JSONObject.
     *
     * @return the profile JSONObject or null if it has not been set.
     */
    public JSONObject getProfileJSON() {
        if (this.hasProfile()) {
            try {
                return guest.getJSONObject("profile");
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Get the profile wrapper object.
     *
     * @return the DIDProfile wrapper for the profile JSONObject.
     */
    public DIDProfile getProfile() {
        return new DIDProfile(this.getProfileJSON());
    }

    /**
     * Get the s2 value.
     *
     * @return the s2 value or null if it has not been set.
     */
    public String getS2() {
        if (this.hasS2()) {
            try {
                return guest.getString("s2");
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Get the entitlements JSON array.
     *
     * @return the entitlements JSONArray or null if entitlements have not been set.
     */
    public JSONArray getEntitlementsJSONArray() {
        if (this.hasEntitlements()) {
            try {
                return guest.getJSONArray("entitlements");
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Get the entitlements wrapper object.
     *
     * @return the DIDEntitlements wrapper for the entitlement JSONArray.
     */
    public DIDEntitlements getEntitlements() {
        return new DIDEntitlements(this.getEntitlementsJSONArray());
    }

    /**
     * Get the display name wrapper object.
     *
     * @return the DIDDisplayName wrapper for the display name JSONObject.
     */
    public DIDDisplayName getDisplayName() {
        // Wraps the whole guest object, not the displayName entry, and may pass null when no guest
        // is set.
        return new DIDDisplayName(guest);
    }

    /**
     * Get the display name JSON.
     *
     * @return the display name JSONObject or null if it has not been set.
     */
    public JSONObject getDisplayNameJSON() {
        if (this.hasDisplayName()) {
            try {
                return guest.getJSONObject("displayName");
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Get the etag string.
     *
     * @return the etag value or null if it has not been set.
     */
    public String getEtag() {
        if (this.hasEtag()) {
            try {
                return guest.getString("etag");
            } catch (JSONException e) {
                DIDLogger.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Checks if the guest JSON has been set.
     *
     * @return whether or not the guest has been set.
     */
    public boolean hasGuest() {
        return !DIDUtils.isNullOrEmpty(guest);
    }

    /**
     * Checks if the token has been set within the guest JSON.
     *
     * @return whether or not the token has been set.
     */
    public boolean hasToken() {
        return DIDUtils.hasKey(this.guest, DIDToken.TOKEN_KEY);
    }

    /**
     * Checks if the profile has been set within the guest JSON.
     *
     * @return whether or not the profile has been set.
     */
    public boolean hasProfile() {
        return DIDUtils.hasKey(this.guest, "profile");
    }

    /**
     * Checks if the display name has been set within the guest JSON.
     *
     * @return whether or not the display name has been set.
     */
    public boolean hasDisplayName() {
        return DIDUtils.hasKey(this.guest, "displayName");
    }

    /**
     * Checks if the s2 cookie has been set within the guest JSON.
     *
     * @return whether or not the s2 cookie has been set.
     */
    public boolean hasS2() {
        return DIDUtils.hasKey(this.guest, "s2");
    }

    /**
     * Checks if the entitlements JSON array has been set.
     *
     * @return whether or not the entitlements have been set.
     */
    public boolean hasEntitlements() {
        try {
            // An entitlements array that is present but empty counts as not set, so
            // getEntitlementsJSONArray returns null for it.
            return (DIDUtils.hasKey(this.guest, "entitlements") &&
                    this.guest.getJSONArray("entitlements").length() > 0);
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
        return false;
    }

    /**
     * Validates a guest JSON object to ensure that is has at least an access token.
     *
     * @param guest  the given JSON object representing a guest.
     * @return true if the guest is valid and false otherwise.
     */
    static boolean validGuestJSON(JSONObject guest) {
        return !DIDUtils.isNullOrEmpty(guest) && DIDUtils.hasKey(guest, DIDToken.TOKEN_KEY);
    }

    /**
     * Checks if the etag string has been set within the guest JSON.
     *
     * @return whether or not the etag has been set.
     */
    public boolean hasEtag() {
        return DIDUtils.hasKey(this.guest, "etag");
    }

    /**
     * Checks if the guest is logged in.
     *
     * @return whether or not there is a token.
     */
    public boolean isLoggedIn() {
        // Logged in means only that a token key is present; expiry is not checked.
        return hasToken();
    }

    /**
     * Sets whether the guest is low trust, used during low trust infusion.
     *
     * @param isLowTrust  true if low trust and false otherwise.
     */
    public void setLowTrust(boolean isLowTrust) {
        this.isLowTrust = isLowTrust;
    }

    /**
     * Guest Exception
     * Thrown if the given JSON object for the guest is invalid.
     */
    public class GuestException extends Exception {

        private static final long serialVersionUID = 1L;
        /**
         * Every GuestException carries this fixed message.
         */
        private static final String DEFAULT_MESSAGE =
                "Invalid DIDGuest object";

        public GuestException() {
            super(DEFAULT_MESSAGE);
        }

    }
}
