package com.obsazo.dsh_64.inappbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: the listings found, by SKU, and the purchases the user owns, by
 * SKU. The maps are public because the shop reads them directly.
 */
public class Inventory {

    public Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    public Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    void addSkuDetails(SkuDetails i_Details) {
        // A later listing with the same SKU replaces the earlier one.
        mSkuMap.put(i_Details.getSku(), i_Details);
    }

    void addPurchase(Purchase i_Purchase) {
        // One purchase is kept per SKU; a second purchase of the same SKU replaces the first.
        mPurchaseMap.put(i_Purchase.getSku(), i_Purchase);
    }

    /**
     * The type must match exactly; the list is empty when nothing of that type is owned.
     */
    List<String> getAllOwnedSkus(String i_ItemType) {
        List<String> _skus = new ArrayList<String>();
        for (Purchase _purchase : mPurchaseMap.values()) {
            if (_purchase.getItemType().equals(i_ItemType)) {
                _skus.add(_purchase.getSku());
            }
        }
        return _skus;
    }
}
