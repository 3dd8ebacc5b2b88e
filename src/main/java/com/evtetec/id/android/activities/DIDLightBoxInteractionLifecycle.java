/*
 * Keeps at most one DIDLightBoxInteraction for the process behind a lazily built singleton, so one
 * interaction can be prepared ahead of use and then reused. initializeCache builds it,
 * refreshCache asks it to trigger a WebView load, resetCache cleans it up, and
 * getCachedLightBoxInteraction creates it on demand and rebinds it to the caller's context. While
 * no interaction is cached, the status and synchronization getters return do-nothing objects
 * instead of null.
 */
package com.evtetec.id.android.activities;

import android.content.Context;
import android.util.Log;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDLightBoxInteractionLifecycle {

    private DIDLightBoxInteraction cachedLightBoxInteraction;
    /**
     * Starts as a status that reports no page loading; initializeCache points it at the cached
     * interaction and resetCache puts a new not-loading status back.
     */
    private DIDLightBoxInteractionStatus lightBoxInteractionStatus = new DIDNullLightBoxInteractionStatus();
    /**
     * Returned by getLightBoxSynchronization while nothing is cached, so callers can invoke the
     * three hooks without a null check.
     */
    private DIDLightBoxSynchronization nullLightBoxSynchronization = new DIDLightBoxSynchronization() {

        @Override
        public void prepareToDisplayNextPage() {

        }

        @Override
        public void handleNativeSynchronization() {

        }

        @Override
        public void handleSocialSynchronization() {

        }
    };

    protected DIDLightBoxInteractionLifecycle() {
        // This object is exposed as a singleton.
    }

    @DIDInternalElement
    public void initializeCache(Context context) {
        Log.i("PRELOAD_INFO", "LB Interaction cache was intialized.");
        cachedLightBoxInteraction = new DIDLightBoxInteraction(context);
        // The interaction doubles as the status object, so isLoadingPage now reflects its state.
        lightBoxInteractionStatus = cachedLightBoxInteraction;
    }

    @DIDInternalElement
    public void refreshCache() {
        // Refreshing never creates the interaction; it only logs a warning when neither
        // initializeCache nor getCachedLightBoxInteraction has run yet.
        if (cachedLightBoxInteraction == null) {
            Log.w("PRELOAD_INFO", "Refresh failed, the cache needs to be initialized " +
                            "before normal usage!"
            );
        } else {
            cachedLightBoxInteraction.triggerWebViewLoad();
        }
    }

    @DIDInternalElement
    public void resetCache() {
        Log.i("PRELOAD_INFO", "Cached LB Interaction was reset.");
        if (cachedLightBoxInteraction != null) {
            cachedLightBoxInteraction.cleanUp();
            // Dropping the reference after cleanUp makes the next getCachedLightBoxInteraction
            // build a new interaction.
            cachedLightBoxInteraction = null;
        }
        lightBoxInteractionStatus = new DIDNullLightBoxInteractionStatus();
    }

    protected DIDLightBoxInteraction getCachedLightBoxInteraction(Context context) {
        if (cachedLightBoxInteraction == null) {
            Log.i("PRELOAD_INFO", "The cache needs to be initialized before normal usage.");
            initializeCache(context);
        }
        // Runs on every call, including right after creation, so the shared interaction is bound
        // to the most recent caller's context.
        cachedLightBoxInteraction.updateContext(context);
        return cachedLightBoxInteraction;
    }

    @DIDInternalElement
    public DIDLightBoxSynchronization getLightBoxSynchronization() {
        return cachedLightBoxInteraction == null ? nullLightBoxSynchronization : cachedLightBoxInteraction;
    }

    @DIDInternalElement
    public DIDLightBoxInteractionStatus getLightBoxInteractionStatus() {
        return lightBoxInteractionStatus;
    }

    @DIDInternalElement
    public static DIDLightBoxInteractionLifecycle getInstance() {
        return DIDLightBoxInteractionFatoryLoader.LOADER;
    }

    /**
     * Holder class: LOADER is created the first time getInstance touches this class, giving lazy,
     * JVM-guaranteed single initialization without locking.
     */
    private static class DIDLightBoxInteractionFatoryLoader {
        static final DIDLightBoxInteractionLifecycle LOADER = new DIDLightBoxInteractionLifecycle();
    }
}
