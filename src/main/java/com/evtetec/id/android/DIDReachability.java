/*
 * Reports network reachability to one listener at a time. registerContext stores the listener,
 * subscribes a broadcast receiver to connectivity-change broadcasts and reports the current state
 * at once. Each later broadcast re-checks the state with DIDWebUtils.isConnected.
 */
package com.evtetec.id.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDReachability {
    /**
     * Notified with the current connectivity state whenever it may have changed.
     */
    public interface DIDReachabilityListener {
        void onNetworkReachabilityChange(boolean isReachable);
    }

    private DIDReachabilityListener mListener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus(context);
        }
    };

    private void updateStatus(Context context) {
        // Skips the callback when the context is no longer alive or no listener is set, so a
        // broadcast that arrives after unregistering does nothing.
        if (DIDUtils.isContextAlive(context) && mListener != null) {
            mListener.onNetworkReachabilityChange(DIDWebUtils.isConnected(context));
        }
    }

    @DIDInternalElement
    public void registerContext(Context context, DIDReachabilityListener listener) {
        mListener = listener;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
        // Reports the current state at once, so the listener does not have to wait for the first
        // broadcast.
        updateStatus(context);
    }

    @DIDInternalElement
    public void unregisterContext(Context context) {
        // Unregistering depends on an earlier registration with a listener; a second call finds
        // mListener null and returns without unregistering again.
        if (mListener != null) {
            mListener = null;
            context.unregisterReceiver(receiver);
        }
    }
}
