/*
 * Serializable record of one reward item (id, numeric type id, name, description and book id),
 * stored once in final fields by the constructor and returned unchanged by the getters.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class RewardItem implements Serializable {

    // This class cannot be extended
    public RewardItem(@Nonnull String RewardItem_itemId, int RewardItem_itemTypeId, @Nonnull String RewardItem_name, @Nonnull String RewardItem_description, @Nonnull String RewardItem_bookId) {
        this.mItemId = RewardItem_itemId;
        // The type id is stored as any int, with no check against a known set of values.
        this.mItemTypeId = RewardItem_itemTypeId;
        this.mName = RewardItem_name;
        this.mRewardItemDescription = RewardItem_description;
        this.mBookId = RewardItem_bookId;
    }

    @Nonnull
    public String getItemId() { return mItemId; }

    public int getItemTypeId() { return mItemTypeId; }

    @Nonnull
    public String getName() { return mName; }

    @Nonnull
    public String getRewardItemDescription() { return mRewardItemDescription; }

    @Nonnull
    public String getBookId() { return mBookId; }

    final String mItemId;
    final int mItemTypeId;
    final String mName;
    final String mRewardItemDescription;
    final String mBookId;
}
