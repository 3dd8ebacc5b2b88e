package com.obsazo.dsh_64.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Main-thread handler for the timed steps of the reward dialogs. A runnable that fires after its
 * dialog is gone can touch views or an activity that no longer exist; its exception is logged and
 * dropped here instead of ending the app.
 */
public class SafeHandler extends Handler {

    private final String TAG = getClass().getName();

    public SafeHandler() {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread creates the
        // handler.
        super(Looper.getMainLooper());
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            Log.w(TAG, "Dropped a callback that failed: " + e.toString());
        }
    }
}
