/*
 * Status used when no light box interaction is cached: isLoadingPage always returns false.
 */
package com.evtetec.id.android.activities;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
class DIDNullLightBoxInteractionStatus implements DIDLightBoxInteractionStatus {

    @Override
    @DIDInternalElement
    public boolean isLoadingPage() {
        return false;
    }
}
