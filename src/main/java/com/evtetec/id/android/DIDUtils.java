package com.evtetec.id.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Small helpers shared across the SDK.
 */
public final class DIDUtils {

    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DIDUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    /**
     * True when the object is not null and holds the key with a value other than JSON null.
     */
    public static boolean hasKey(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    /**
     * True for a context that can still be used. Wrappers (such as the lightbox's
     * MutableContextWrapper) are unwrapped, and an Activity counts only while it is neither
     * finishing nor destroyed.
     */
    public static boolean isContextAlive(Context context) {
        Context c = context;
        // An Activity is itself a ContextWrapper, so unwrapping stops there and its state is
        // checked instead.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == null) {
                return false;
            }
            // A wrapper that returns itself as its base would loop forever, so the walk stops
            // there.
            if (base == c) {
                break;
            }
            c = base;
        }
        if (c instanceof Activity) {
            Activity activity = (Activity) c;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Any other context, such as the application context, counts as alive.
        return c != null;
    }

    /**
     * Formats a time as UTC ISO 8601 with milliseconds, e.g. 2016-04-01T10:00:00.000Z; null gives
     * null.
     */
    public static String toISO8601Time(Date date) {
        return date == null ? null : iso8601().format(date);
    }

    /**
     * Parses a time written by toISO8601Time and returns it in milliseconds since the epoch; a
     * missing or unreadable value gives 0, which reads as long past.
     */
    public static long toUnixTime(String iso8601) {
        if (isNullOrEmpty(iso8601)) {
            return 0;
        }
        try {
            // A string in any other pattern, for example one without milliseconds, fails to parse
            // and gives 0.
            return iso8601().parse(iso8601).getTime();
        } catch (ParseException e) {
            DIDLogger.logException(DIDUtils.class.getSimpleName(), e);
            return 0;
        }
    }

    /**
     * A new format is built on each call because SimpleDateFormat is not thread-safe. Locale.US
     * keeps the digits ASCII whatever the device locale. UTC matches the literal 'Z'.
     */
    private static SimpleDateFormat iso8601() {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
