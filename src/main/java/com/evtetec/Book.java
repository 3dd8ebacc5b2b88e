/*
 * Value object for one book's catalog details, filled by a single 22-argument constructor and read
 * through plain getters. Strings, counts, sizes, flags and an AccessLevel are stored as given,
 * with no validation and no derived values. Package-private final fields let code in the same
 * package read them without the getters.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Serializing a Book also serializes its AccessLevel field, so that type has to be serializable
 * for serialization to succeed.
 */
public final class Book implements Serializable {
    @Nonnull
    /*package*/ final String mId;

    @Nonnull
    /*package*/ final String mLocalizationGroupId;

    @Nonnull
    /*package*/ final String mIsbn13;

    @Nonnull
    /*package*/ final String mTitle;

    @Nonnull
    /*package*/ final String mSynopsis;

    /**
     * Dates are kept as strings and this class never parses them, so comparing two of them here
     * would compare text, not time.
     */
    @Nonnull
    /*package*/ final String mExpirationDate;

    @Nonnull
    /*package*/ final String mReleaseDate;

    /*package*/ final boolean mAudioAvailable;

    /*package*/ final int mPageCount;

    /*package*/ final int mBookReaderPageCount;

    @Nonnull
    /*package*/ final String mLanguageIso;

    /*package*/ final boolean mSampleAvailable;

    /*package*/ final int mSamplePageCount;

    @Nonnull
    /*package*/ final String mReadingLevel;

    /*package*/ final double mEpubFileSize;

    /*package*/ final double mEpubSampleFileSize;

    /*package*/ final int mPriceInCredits;

    /*package*/ final int mStarsAwarded;

    /*package*/ final boolean mSubscriberAvailable;

    @Nonnull
    /*package*/ final String mFranchiseId;

    @Nonnull
    /*package*/ final AccessLevel mAccessLevel;

    /*package*/ final boolean mIsHiddenContent;

    public Book(@Nonnull String id, @Nonnull String localizationGroupId, @Nonnull String isbn13, @Nonnull String title, @Nonnull String synopsis, @Nonnull String expirationDate, @Nonnull String releaseDate, boolean audioAvailable, int pageCount, int bookReaderPageCount, @Nonnull String languageIso, boolean sampleAvailable, int samplePageCount, @Nonnull String readingLevel, double epubFileSize, double epubSampleFileSize, int priceInCredits, int starsAwarded, boolean subscriberAvailable, @Nonnull String franchiseId, @Nonnull AccessLevel accessLevel, boolean isHiddenContent) {
        this.mId = id;
        this.mLocalizationGroupId = localizationGroupId;
        this.mIsbn13 = isbn13;
        this.mTitle = title;
        this.mSynopsis = synopsis;
        this.mExpirationDate = expirationDate;
        this.mReleaseDate = releaseDate;
        this.mAudioAvailable = audioAvailable;
        // Page counts are plain ints stored without checks, so zero or negative values are kept as
        // is; nothing ties pageCount to bookReaderPageCount or samplePageCount.
        this.mPageCount = pageCount;
        this.mBookReaderPageCount = bookReaderPageCount;
        this.mLanguageIso = languageIso;
        this.mSampleAvailable = sampleAvailable;
        this.mSamplePageCount = samplePageCount;
        this.mReadingLevel = readingLevel;
        // The file sizes are doubles whose unit this class does not fix; they are stored without
        // rounding.
        this.mEpubFileSize = epubFileSize;
        this.mEpubSampleFileSize = epubSampleFileSize;
        this.mPriceInCredits = priceInCredits;
        this.mStarsAwarded = starsAwarded;
        this.mSubscriberAvailable = subscriberAvailable;
        this.mFranchiseId = franchiseId;
        // AccessLevel is stored by reference; a null gets through despite the annotation and shows
        // up only when a caller uses the result of getAccessLevel.
        this.mAccessLevel = accessLevel;
        this.mIsHiddenContent = isHiddenContent;
    }

    @Nonnull
    public String getId() {
        return this.mId;
    }

    @Nonnull
    public String getLocalizationGroupId() {
        return this.mLocalizationGroupId;
    }

    @Nonnull
    public String getIsbn13() {
        return this.mIsbn13;
    }

    @Nonnull
    public String getTitle() {
        return this.mTitle;
    }

    @Nonnull
    public String getSynopsis() {
        return this.mSynopsis;
    }

    @Nonnull
    public String getExpirationDate() {
        return this.mExpirationDate;
    }

    @Nonnull
    public String getReleaseDate() {
        return this.mReleaseDate;
    }

    public boolean getAudioAvailable() {
        return this.mAudioAvailable;
    }

    public int getPageCount() {
        return this.mPageCount;
    }

    public int getBookReaderPageCount() {
        return this.mBookReaderPageCount;
    }

    @Nonnull
    public String getLanguageIso() {
        return this.mLanguageIso;
    }

    public boolean getSampleAvailable() {
        return this.mSampleAvailable;
    }

    public int getSamplePageCount() {
        return this.mSamplePageCount;
    }

    @Nonnull
    public String getReadingLevel() {
        return this.mReadingLevel;
    }

    public double getEpubFileSize() {
        return this.mEpubFileSize;
    }

    public double getEpubSampleFileSize() {
        return this.mEpubSampleFileSize;
    }

    public int getPriceInCredits() {
        return this.mPriceInCredits;
    }

    public int getStarsAwarded() {
        return this.mStarsAwarded;
    }

    public boolean getSubscriberAvailable() {
        return this.mSubscriberAvailable;
    }

    @Nonnull
    public String getFranchiseId() {
        return this.mFranchiseId;
    }

    @Nonnull
    public AccessLevel getAccessLevel() {
        return this.mAccessLevel;
    }

    /**
     * Returns the stored flag only; nothing in Book filters out hidden content.
     */
    public boolean getIsHiddenContent() {
        return this.mIsHiddenContent;
    }
}
