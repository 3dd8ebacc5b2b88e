package com.evtetec.id.android.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one request queue of the guest controller client; requests are tagged so that a group can be
 * cancelled together.
 */
public class VolleyManager {

    /**
     * Made by the first getInstance call and kept for the life of the process.
     */
    private static VolleyManager instance;

    private final RequestQueue requestQueue;

    private VolleyManager(Context context) {
        // The application context, so the queue holds no reference to the activity or service that
        // happened to ask first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized, so two first calls at once cannot make two queues.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // Replaces any tag the request had; cancelPendingRequests with the same tag cancels it.
        request.setTag(tag);
        requestQueue.add(request);
    }

    public void cancelPendingRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
