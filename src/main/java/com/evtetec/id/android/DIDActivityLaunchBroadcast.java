/*
 * Holds one receiver for a single local action: sendActivityLaunched posts the action, and the
 * receiver passes it to whichever listener is set when it arrives. registerContext sets the
 * listener and registers the receiver. unregisterContext acts only while a listener is set.
 */
package com.evtetec.id.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process notice that the SDK is launching one of its activities, so that a running lightbox
 * can give up a request the new activity replaces.
 */
public class DIDActivityLaunchBroadcast {

    static final String ACTION_ACTIVITY_LAUNCHED = "com.evtetec.id.android.ACTIVITY_LAUNCHED";

    public interface DIDActivityLaunchListener {
        void onActivityLaunched();
    }

    private DIDActivityLaunchListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the field once so that the null check and the call see the same listener, even
            // if unregisterContext clears the field in between.
            DIDActivityLaunchListener current = listener;
            if (current != null) {
                current.onActivityLaunched();
            }
        }
    };

    public void registerContext(Context context, DIDActivityLaunchListener listener) {
        this.listener = listener;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_ACTIVITY_LAUNCHED));
    }

    public void unregisterContext(Context context) {
        // The listener doubles as the registered flag, so a repeated unregister, or one before any
        // register, does nothing.
        if (listener != null) {
            listener = null;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    /**
     * LocalBroadcastManager.sendBroadcast queues the intent and returns, so receivers run later on
     * the main thread, not inside this call.
     */
    static void sendActivityLaunched(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_ACTIVITY_LAUNCHED));
    }
}
