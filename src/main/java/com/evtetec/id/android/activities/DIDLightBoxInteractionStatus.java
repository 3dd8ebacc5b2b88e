/*
 * Reports whether the light box is currently loading a page.
 */
package com.evtetec.id.android.activities;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public interface DIDLightBoxInteractionStatus {

    @DIDInternalElement
    boolean isLoadingPage();
}
