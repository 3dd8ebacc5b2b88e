/*
 * Immutable reading state of one book for one profile: last-viewed value, sort order, progression
 * and completion flag, all fixed at construction.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class BookProfile implements Serializable {
    final String mBookId;
    final String mProfileId;
    /**
     * Last-viewed and sort order are kept as raw Strings, so this class does no date or number
     * parsing on them.
     */
    final String mLastViewed;
    final String mSortOrder;
    /**
     * Progression is a plain int with no range check, and the constructor accepts any value.
     */
    final int mProgression;
    final boolean mCompleted;

    public BookProfile(@Nonnull String bookId, @Nonnull String profileId, @Nonnull String lastViewed, @Nonnull String sortOrder, int progression, boolean completed) {
        this.mBookId = bookId;
        this.mProfileId = profileId;
        this.mLastViewed = lastViewed;
        this.mSortOrder = sortOrder;
        this.mProgression = progression;
        this.mCompleted = completed;
    }

    public @Nonnull String getBookId() {
        return mBookId;
    }

    public @Nonnull String getProfileId() {
        return mProfileId;
    }

    public @Nonnull String getLastViewed() {
        return mLastViewed;
    }

    public @Nonnull String getSortOrder() {
        return mSortOrder;
    }

    public int getProgression() {
        return mProgression;
    }

    public boolean getCompleted() {
        return mCompleted;
    }
}
