/*
 * Stand-in for the ad and analytics SDK's VerifiedPurchase (com.fusepowered.util): a store
 * purchase as registered with the session (FuseSDK.registerInAppPurchase), which logs it.
 */
package com.fusepowered.util;

public class VerifiedPurchase {

    private final String m_PurchaseState;
    private final String m_PurchaseToken;
    private final String m_ProductId;
    private final String m_OrderId;
    private final long m_PurchaseTime;
    private final String m_DeveloperPayload;

    public VerifiedPurchase(String i_PurchaseState, String i_PurchaseToken, String i_ProductId, String i_OrderId,
                            long i_PurchaseTime, String i_DeveloperPayload) {
        m_PurchaseState = i_PurchaseState;
        m_PurchaseToken = i_PurchaseToken;
        m_ProductId = i_ProductId;
        m_OrderId = i_OrderId;
        m_PurchaseTime = i_PurchaseTime;
        m_DeveloperPayload = i_DeveloperPayload;
    }

    @Override
    public String toString() {
        return "VerifiedPurchase(product " + m_ProductId + ", order " + m_OrderId + ", state " + m_PurchaseState
                + ", time " + m_PurchaseTime + ", token " + m_PurchaseToken + ", payload " + m_DeveloperPayload + ")";
    }
}
