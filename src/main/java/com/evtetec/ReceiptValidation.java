/*
 * Serializable record of one receipt-validation result, as passed to
 * ProductControllerListener.OnValidateReceipt; the constructor stores seven arguments in final
 * fields and the getters return them.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class ReceiptValidation implements Serializable {

    // This class cannot be extended
    public ReceiptValidation(@Nonnull String Receipt_productBundleId, @Nonnull String Receipt_receipt, long Receipt_osVersion, int Receipt_tokenReceived, int Receipt_booksEntitled, boolean Receipt_isNewSubscriber, @Nonnull String Receipt_transactionStatus) {
        this.mProductBundleId = Receipt_productBundleId;
        this.mReceipt = Receipt_receipt;
        // The parameter Receipt_osVersion is stored as mIosVersion and read back through
        // getIosVersion; being a long, it holds whole numbers only.
        this.mIosVersion = Receipt_osVersion;
        this.mTokenReceived = Receipt_tokenReceived;
        // Token and book counts are plain ints with no range check, so negative values are stored
        // as given.
        this.mBooksEntitled = Receipt_booksEntitled;
        this.mIsNewSubscriber = Receipt_isNewSubscriber;
        // The transaction status is a free-form string; nothing here limits its values.
        this.mTransactionStatus = Receipt_transactionStatus;
    }

    @Nonnull
    public String getProductBundleId() { return mProductBundleId; }

    @Nonnull
    public String getReceipt() { return mReceipt; }

    public long getIosVersion() { return mIosVersion; }

    public int getTokenReceived() { return mTokenReceived; }

    public int getBooksEntitled() { return mBooksEntitled; }

    public boolean getIsNewSubscriber() { return mIsNewSubscriber; }

    @Nonnull
    public String getTransactionStatus() { return mTransactionStatus; }

    final String mProductBundleId;
    final String mReceipt;
    final long mIosVersion;
    final int mTokenReceived;
    final int mBooksEntitled;
    final boolean mIsNewSubscriber;
    final String mTransactionStatus;
}
