/*
 * Base class for external login providers. A caller hands in a context and a callback, then
 * forwards the host activity's lifecycle events and activity results to the matching hooks, which
 * do nothing unless a subclass overrides them. Subclasses must supply their request code and
 * implement getExternalData, which reports its outcome through the stored callback.
 */
package com.evtetec.id.android.external;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * <h1>DID External abstract class</h1> This is the abstract class to be extended by DID External
 * providers.
 */

@DIDInternalElement
public abstract class DIDExternal {

    /**
     * Matches the prefix of the namespace strings in DIDExternalUtils, "AM-GOOGLE" and
     * "AM-FACEBOOK".
     */
    protected static final String NAMESPACE_PREFIX = "AM-";

    /**
     * Both fields stay null until setCallback and setContext are called; subclasses read them
     * directly.
     */
    protected DIDExternalCallback mCallback;
    protected Context mContext;

    @DIDInternalElement
    public void setCallback(DIDExternalCallback callback) {
        mCallback = callback;
    }

    @DIDInternalElement
    public void setContext(Context context) {
        mContext = context;
    }

    @DIDInternalElement
    public abstract int getRequestCode();

    @DIDInternalElement
    public void onStart() {
    }

    @DIDInternalElement
    public void onResume() {
    }

    @DIDInternalElement
    public void onPause() {
    }

    @DIDInternalElement
    public void onStop() {
    }

    @DIDInternalElement
    public void onDestroy() {
    }

    @DIDInternalElement
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @DIDInternalElement
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * By default check, isAvailable and logout succeed without doing anything.
     */
    @DIDInternalElement
    public boolean check() {
        return true;
    }

    @DIDInternalElement
    public void logout() {
    }

    @DIDInternalElement
    public boolean isAvailable() {
        return true;
    }

    /**
     * DIDExternalUtils.getSupportedExternals adds this value whenever isAvailable returns true, so
     * a subclass that keeps both defaults puts null into that list.
     */
    @DIDInternalElement
    public String getNamespace() {
        return null;
    }

    @DIDInternalElement
    public abstract void getExternalData();

}
