/*
 * Forwards the application-initialization result as notification 914, carrying the possibly null
 * Error under "error". Widget initialization is ignored.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.AppControllerListener;
import com.evtetec.Error;

import java.util.HashMap;

import javax.annotation.CheckForNull;

public class AppControllerListenerImpl extends AppControllerListener {
    /**
     * Log tag for every message from this listener.
     */
    private final String TAG = "AppController";

    @Override
    public void OnInitializeApplication(@CheckForNull Error i_Error) {
        // The notification is dispatched whether or not initialization failed; receivers must test
        // the "error" value, since the key is always present.
        HashMap<String, Object> _data = new HashMap<String, Object>();
        _data.put("error", i_Error);
        Log.v(TAG, "Notification sent : NOTIFICATION_PRE_INITIALIZATION_COMPLETE");
        ContentManager.dispatchNotification(914, _data);
    }

    @Override
    public void OnInitializeWidget(@CheckForNull Error error) {

    }
}
