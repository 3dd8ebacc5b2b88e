/*
 * Parses one purchase record from the billing service's JSON once, at construction, into final
 * fields that the getters return unchanged; the item type comes from the caller, not from the
 * record.
 */
package com.obsazo.dsh_64.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON record, kept as received because the
 * server validates the receipt from it, and the signature of that record.
 */
public class Purchase {

    private final String m_ItemType;
    private final String m_OriginalJson;
    private final String m_Signature;
    private final String m_OrderId;
    private final String m_Sku;
    private final long m_PurchaseTime;
    private final int m_PurchaseState;
    private final String m_DeveloperPayload;
    private final String m_Token;

    /**
     * @param i_ItemType IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS
     */
    public Purchase(String i_ItemType, String i_JsonPurchaseInfo, String i_Signature) throws JSONException {
        m_ItemType = i_ItemType;
        m_OriginalJson = i_JsonPurchaseInfo;
        m_Signature = i_Signature;

        // Malformed JSON throws JSONException here, so no Purchase is built for a record that does
        // not parse.
        JSONObject _json = new JSONObject(i_JsonPurchaseInfo);
        // Each opt call falls back instead of throwing: a missing string key gives an empty
        // string, and a missing purchaseTime or purchaseState gives 0, so absent and zero look the
        // same.
        m_OrderId = _json.optString("orderId");
        // Inventory keys its purchase map by this value, so of two records with the same productId
        // only the later one is kept.
        m_Sku = _json.optString("productId");
        m_PurchaseTime = _json.optLong("purchaseTime");
        m_PurchaseState = _json.optInt("purchaseState");
        m_DeveloperPayload = _json.optString("developerPayload");
        m_Token = _json.optString("purchaseToken");
    }

    public String getItemType() {
        return m_ItemType;
    }

    public String getOrderId() {
        return m_OrderId;
    }

    public String getSku() {
        return m_Sku;
    }

    public long getPurchaseTime() {
        return m_PurchaseTime;
    }

    public int getPurchaseState() {
        return m_PurchaseState;
    }

    public String getDeveloperPayload() {
        return m_DeveloperPayload;
    }

    public String getToken() {
        return m_Token;
    }

    public String getOriginalJson() {
        return m_OriginalJson;
    }

    public String getSignature() {
        return m_Signature;
    }

    @Override
    public String toString() {
        // Shows the type and raw record but not the signature.
        return "PurchaseInfo(type:" + m_ItemType + "):" + m_OriginalJson;
    }
}
