/*
 * Value record for one product bundle. The constructor copies its sixteen arguments into final
 * fields, and each getter returns one field unchanged, with no parsing, validation or derived
 * values. The class is Serializable, so serializing a bundle also serializes its Product list;
 * that fails with NotSerializableException if any element is not serializable.
 */
package com.evtetec;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public final class ProductBundle implements Serializable {

    // This class cannot be extended
    public ProductBundle(@Nonnull String ProductBundle_Id, int ProductBundle_AppleId, @Nonnull String ProductBundle_AppleProductId, int ProductBundle_GoogleId, @Nonnull String ProductBundle_GoogleProductId, int ProductBundle_CsgiId, @Nonnull String ProductBundle_Name, @Nonnull String ProductBundle_Description, @Nonnull String ProductBundle_Callout, @Nonnull String ProductBundle_StartDate, @Nonnull String ProductBundle_EndDate, boolean ProductBundle_DisplayByDefault, boolean ProductBundle_AlreadyEntitled, boolean ProductBundle_AlreadyBought, int ProductBundle_DisplayOrder, @Nonnull ArrayList<Product> ProductBundle_Products) {
        // The @Nonnull marks are not checked at runtime, so a null argument is stored and later
        // returned by its getter despite the annotation.
        this.mId = ProductBundle_Id;
        this.mAppleId = ProductBundle_AppleId;
        this.mAppleProductId = ProductBundle_AppleProductId;
        this.mGoogleId = ProductBundle_GoogleId;
        this.mGoogleProductId = ProductBundle_GoogleProductId;
        this.mCsgiId = ProductBundle_CsgiId;
        this.mName = ProductBundle_Name;
        this.mProductBundleDescription = ProductBundle_Description;
        this.mCallout = ProductBundle_Callout;
        // Dates are kept as the given strings; nothing here parses them or checks that the end
        // follows the start.
        this.mStartDate = ProductBundle_StartDate;
        this.mEndDate = ProductBundle_EndDate;
        this.mDisplayByDefault = ProductBundle_DisplayByDefault;
        this.mAlreadyEntitled = ProductBundle_AlreadyEntitled;
        this.mAlreadyBought = ProductBundle_AlreadyBought;
        // Any int is accepted as the display order, zero and negative values included.
        this.mDisplayOrder = ProductBundle_DisplayOrder;
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // through getProducts.
        this.mProducts = ProductBundle_Products;
    }

    @Nonnull
    public String getId() { return mId; }

    public int getAppleId() { return mAppleId; }

    @Nonnull
    public String getAppleProductId() { return mAppleProductId; }

    public int getGoogleId() { return mGoogleId; }

    @Nonnull
    public String getGoogleProductId() { return mGoogleProductId; }

    public int getCsgiId() { return mCsgiId; }

    @Nonnull
    public String getName() { return mName; }

    @Nonnull
    public String getProductBundleDescription() { return mProductBundleDescription; }

    @Nonnull
    public String getCallout() { return mCallout; }

    @Nonnull
    public String getStartDate() { return mStartDate; }

    @Nonnull
    public String getEndDate() { return mEndDate; }

    public boolean getDisplayByDefault() { return mDisplayByDefault; }

    public boolean getAlreadyEntitled() { return mAlreadyEntitled; }

    public boolean getAlreadyBought() { return mAlreadyBought; }

    public int getDisplayOrder() { return mDisplayOrder; }

    /**
     * Returns the stored list instance, so adding or removing elements changes this bundle's
     * contents even though the field is final.
     */
    @Nonnull
    public ArrayList<Product> getProducts() { return mProducts; }

    /**
     * These fields are package-private as well as final, so code in com.evtetec can read them
     * directly without the getters.
     */
    final String mId;
    final int mAppleId;
    final String mAppleProductId;
    final int mGoogleId;
    final String mGoogleProductId;
    final int mCsgiId;
    final String mName;
    final String mProductBundleDescription;
    final String mCallout;
    final String mStartDate;
    final String mEndDate;
    final boolean mDisplayByDefault;
    final boolean mAlreadyEntitled;
    final boolean mAlreadyBought;
    final int mDisplayOrder;
    final ArrayList<Product> mProducts;
}
