/*
 * Hands out one MutableContextWrapper whose base context can be swapped later. While switching is
 * blocked by preventContextSwitch, updateContext parks the new context as pending, and
 * allowContextSwitch applies it on unblocking. Holders of the wrapper see each switch without
 * fetching it again.
 */
package com.evtetec.id.android.activities;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.util.Log;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDContextMonitor {

    /**
     * Keeps only the latest context offered while blocked; each later updateContext call
     * overwrites the earlier one.
     */
    private volatile Context pendingContext;
    private final MutableContextWrapper contextWrapper;
    /**
     * Both fields are volatile, so a write made on one thread is visible to the others.
     */
    private volatile boolean canSwitchContext;
    private final Context defaultContext;

    protected DIDContextMonitor(Context defaultContext) {
        this.defaultContext = defaultContext;
        contextWrapper = new MutableContextWrapper(this.defaultContext);
        canSwitchContext = true;
    }

    protected void updateContext(Context context) {

        if (canSwitchContext) {
            Log.i("PRELOAD_INFO", "context was successfully switched on the main thread.");
            contextWrapper.setBaseContext(context);
        } else {
            Log.i("PRELOAD_INFO", "we can't switch the context right now, so set it as a pending one for when we can");
            pendingContext = context;
        }

    }

    protected void preventContextSwitch() {
        canSwitchContext = false;
    }

    protected void allowContextSwitch() {
        if (canSwitchContext) {
            Log.w("PRELOAD_INFO", "Improperly calling allowContextSwitch on monitor already in that state");
        } else {
            canSwitchContext = true;

            if (pendingContext != null) {
                contextWrapper.setBaseContext(pendingContext);
                pendingContext = null;
            } else {
                // With nothing pending, the default context is restored only if the base was
                // emptied, for example by an earlier updateContext(null).
                if(contextWrapper.getBaseContext() == null){
                    contextWrapper.setBaseContext(defaultContext);
                }
            }
        }
    }

    protected Context getCurrentContext() {
        return contextWrapper;
    }
}
