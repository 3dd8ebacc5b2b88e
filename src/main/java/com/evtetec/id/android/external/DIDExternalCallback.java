/*
 * Receives the outcome of an external provider. onExternalData and onError do nothing and onCancel
 * only writes a debug log line, so subclasses override what they need.
 */
package com.evtetec.id.android.external;

import android.util.Log;

import com.evtetec.id.android.DIDException;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDExternalCallback {

    static String TAG = DIDExternalCallback.class.getSimpleName();

    @DIDInternalElement
    public void onExternalData(DIDExternalData externalData){}

    @DIDInternalElement
    public void onCancel() {
        Log.d(TAG, "onCancel");
    }

    @DIDInternalElement
    public void onError(DIDException error) {}

}
