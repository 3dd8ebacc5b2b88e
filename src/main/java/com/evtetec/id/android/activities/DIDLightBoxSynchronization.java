/*
 * Declares three synchronization hooks; DIDLightBoxInteractionLifecycle hands out either the
 * cached interaction or an implementation whose hooks do nothing.
 */
package com.evtetec.id.android.activities;

import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public interface DIDLightBoxSynchronization {

    @DIDInternalElement
    void prepareToDisplayNextPage();

    @DIDInternalElement
    void handleNativeSynchronization();

    @DIDInternalElement
    void handleSocialSynchronization();
}
