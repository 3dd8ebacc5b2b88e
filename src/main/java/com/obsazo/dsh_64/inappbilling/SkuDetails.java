package com.obsazo.dsh_64.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Store listing of one product: id, type, localized price and title. Serializable because the
 * shop's product cells, which are Serializable, hold one.
 */
public class SkuDetails implements Serializable {

    private final String m_Sku;
    private final String m_Type;
    private final String m_Price;
    private final String m_PriceCurrencyCode;
    private final String m_Title;

    /**
     * @param i_ItemType the type the details were asked for, used when the record names none
     */
    public SkuDetails(String i_ItemType, String i_JsonSkuDetails) throws JSONException {
        // A malformed record throws JSONException.
        JSONObject _json = new JSONObject(i_JsonSkuDetails);
        m_Sku = _json.optString("productId");
        // The record's own "type" wins; i_ItemType is used only when the key is absent.
        m_Type = _json.optString("type", i_ItemType);
        // Absent keys give empty strings, so these getters never return null.
        m_Price = _json.optString("price");
        m_PriceCurrencyCode = _json.optString("price_currency_code");
        m_Title = _json.optString("title");
    }

    public String getSku() {
        return m_Sku;
    }

    /**
     * "inapp" or "subs".
     */
    public String getType() {
        return m_Type;
    }

    /**
     * Formatted for display, with its currency sign, e.g. "$4.99".
     */
    public String getPrice() {
        return m_Price;
    }

    /**
     * ISO 4217 code, e.g. "USD".
     */
    public String getPriceCurrencyCode() {
        return m_PriceCurrencyCode;
    }

    public String getTitle() {
        return m_Title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + m_Sku + " " + m_Type + " " + m_Price + " " + m_Title;
    }
}
