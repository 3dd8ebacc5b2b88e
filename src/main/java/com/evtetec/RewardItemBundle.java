/*
 * Serializable record of a reward bundle with an id, name, description and list of RewardItem,
 * stored in final fields and exposed through getters.
 */
package com.evtetec;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class RewardItemBundle implements Serializable {

    // This class cannot be extended
    public RewardItemBundle(@Nonnull String RewardItemBundle_itemBundleId, @Nonnull String RewardItemBundle_name, @Nonnull String RewardItemBundle_description, @Nonnull ArrayList<RewardItem> RewardItemBundle_items) {
        this.mItemBundleId = RewardItemBundle_itemBundleId;
        this.mName = RewardItemBundle_name;
        // The description argument is stored in mRewardDescriptio and read back through
        // getRewardDescriptio.
        this.mRewardDescriptio = RewardItemBundle_description;
        // Keeps the caller's list instance, so later changes to it show through getItems.
        this.mItems = RewardItemBundle_items;
    }

    @Nonnull
    public String getItemBundleId() { return mItemBundleId; }

    @Nonnull
    public String getName() { return mName; }

    @Nonnull
    public String getRewardDescriptio() { return mRewardDescriptio; }

    @Nonnull
    public ArrayList<RewardItem> getItems() { return mItems; }

    final String mItemBundleId;
    final String mName;
    final String mRewardDescriptio;
    final ArrayList<RewardItem> mItems;
}
