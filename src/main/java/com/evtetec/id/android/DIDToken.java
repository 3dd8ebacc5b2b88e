package com.evtetec.id.android;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper of the guest's token JSON (null when no guest is logged in). The service sends the
 * tokens with their lifetimes in seconds ("ttl" for the access token, "refresh_ttl" for the
 * refresh token); the client stamps the times derived from them as UTC ISO 8601 strings.
 */
public class DIDToken {

    private static final String TAG = DIDToken.class.getSimpleName();

    public static final String TOKEN_KEY = "token";
    public static final String CREATED_KEY = "created";
    public static final String EXPIRES_KEY = "expires";
    public static final String REFRESH_TOKEN_EXPIRES_KEY = "refresh_expires";
    /** Until when the guest counts as high trust (signed in with credentials just now). */
    public static final String HIGH_TRUST_KEY = "high_trust_expires";
    private static final String LOW_TRUST_KEY = "low_trust";

    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String SWID_KEY = "swid";
    private static final String BLUE_COOKIE_KEY = "blue_cookie";
    private static final String TTL_KEY = "ttl";
    private static final String REFRESH_TTL_KEY = "refresh_ttl";

    /**
     * May be null. has, get and secondsUntil handle that; the stamp methods need a token object.
     */
    private final JSONObject token;

    public DIDToken(JSONObject token) {
        this.token = token;
    }

    public JSONObject getTokenJSON() {
        return token;
    }

    public boolean hasAccessToken() {
        return has(ACCESS_TOKEN_KEY);
    }

    public String getAccessToken() {
        return get(ACCESS_TOKEN_KEY);
    }

    public boolean hasRefreshToken() {
        return has(REFRESH_TOKEN_KEY);
    }

    public String getRefreshToken() {
        return get(REFRESH_TOKEN_KEY);
    }

    public boolean hasBlueCookie() {
        return has(BLUE_COOKIE_KEY);
    }

    public String getBlueCookie() {
        return get(BLUE_COOKIE_KEY);
    }

    public boolean hasSWID() {
        return has(SWID_KEY);
    }

    public String getSWID() {
        return get(SWID_KEY);
    }

    /**
     * When the refresh token expires, as an ISO 8601 string.
     */
    public String getRefreshTokenExpiration() {
        return get(REFRESH_TOKEN_EXPIRES_KEY);
    }

    public boolean hasHighTrust() {
        return has(HIGH_TRUST_KEY);
    }

    public Date getHighTrust() {
        // An unreadable stored time parses to 0, so this returns the epoch, not null.
        return hasHighTrust() ? new Date(DIDUtils.toUnixTime(get(HIGH_TRUST_KEY))) : null;
    }

    /**
     * Seconds until the access token expires; negative once it has. 0 without a token.
     */
    public long getSecondsUntilAccessTokenExpiration() {
        return secondsUntil(EXPIRES_KEY);
    }

    /**
     * Seconds until the refresh token expires; negative once it has. 0 without a token.
     */
    public long getSecondsUntilRefreshTokenExpiration() {
        return secondsUntil(REFRESH_TOKEN_EXPIRES_KEY);
    }

    /**
     * The smaller of the access and refresh token lifetimes left.
     */
    public long secondsUntilTokenExpiration() {
        // A missing expiry reads as time 0, giving a large negative count, so the minimum then
        // reports the tokens as expired.
        return Math.min(getSecondsUntilAccessTokenExpiration(), getSecondsUntilRefreshTokenExpiration());
    }

    /**
     * Seconds until high trust ends, or since it ended (negative); a low trust token has no high
     * trust time and counts from when it was stamped low trust.
     */
    public long secondsUntilLowTrust() {
        // The low trust stamp holds the moment it was set, so this count is zero or negative. With
        // neither stamp, the value reads as long past.
        return hasHighTrust() ? secondsUntil(HIGH_TRUST_KEY) : secondsUntil(LOW_TRUST_KEY);
    }

    public void setCreated() {
        stamp(CREATED_KEY, 0);
    }

    public void setExpired() {
        // optLong gives 0 when "ttl" is missing, so the token is then stamped as expiring now.
        // With ttl 3600, it expires one hour from now.
        stamp(EXPIRES_KEY, token.optLong(TTL_KEY));
    }

    public void setRefreshExpires() {
        stamp(REFRESH_TOKEN_EXPIRES_KEY, token.optLong(REFRESH_TTL_KEY));
    }

    /**
     * High trust lasts as long as the access token it came with.
     */
    public void setHighTrust() {
        stamp(HIGH_TRUST_KEY, token.optLong(TTL_KEY));
    }

    public void setLowTrust() {
        stamp(LOW_TRUST_KEY, 0);
    }

    private boolean has(String key) {
        // An empty string counts as absent, just like a missing key or JSON null.
        return DIDUtils.hasKey(token, key) && !DIDUtils.isNullOrEmpty(token.optString(key));
    }

    private String get(String key) {
        return has(key) ? token.optString(key) : null;
    }

    private long secondsUntil(String key) {
        if (token == null) {
            return 0;
        }
        // Integer division truncates toward zero: 1500 ms left gives 1, and 1500 ms past gives -1.
        return (DIDUtils.toUnixTime(token.optString(key)) - System.currentTimeMillis()) / 1000;
    }

    private void stamp(String key, long secondsFromNow) {
        try {
            // Seconds become milliseconds. For example, 86400 stamps a time one day after now.
            token.put(key, DIDUtils.toISO8601Time(new Date(System.currentTimeMillis() + secondsFromNow * 1000)));
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
    }
}
