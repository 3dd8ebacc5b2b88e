/*
 * Immutable purchasable product: id, a byte type id, name, description, an already-entitled flag,
 * the related book id and an int amount, all set once in the constructor.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class Product implements Serializable {
    final String mId;
    /**
     * Held as a signed Java byte, so only -128 to 127 fit; use getProductTypeId() & 0xFF if an
     * unsigned reading from 0 to 255 is needed.
     */
    final byte mProductTypeId;
    final String mName;
    final String mProductDescription;
    final boolean mAlreadyEntitled;
    final String mBookId;
    /**
     * Amount is a plain int with no unit or range check in this class.
     */
    final int mAmount;

    public Product(@Nonnull String id, byte productTypeId, @Nonnull String name, @Nonnull String productDescription, boolean alreadyEntitled, @Nonnull String bookId, int amount) {
        this.mId = id;
        this.mProductTypeId = productTypeId;
        this.mName = name;
        this.mProductDescription = productDescription;
        this.mAlreadyEntitled = alreadyEntitled;
        this.mBookId = bookId;
        this.mAmount = amount;
    }

    public @Nonnull String getId() {
        return mId;
    }

    public byte getProductTypeId() {
        return mProductTypeId;
    }

    public @Nonnull String getName() {
        return mName;
    }

    public @Nonnull String getProductDescription() {
        return mProductDescription;
    }

    public boolean getAlreadyEntitled() {
        return mAlreadyEntitled;
    }

    public @Nonnull String getBookId() {
        return mBookId;
    }

    public int getAmount() {
        return mAmount;
    }
}
