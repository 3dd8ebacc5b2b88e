/*
 * Immutable value object for a book franchise: six strings set once in the constructor and exposed
 * through getters. BookControllerListener's icon and franchise-data callbacks receive it.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class BookFranchise implements Serializable {
    final String mId;
    final String mPropertyId;
    final String mName;
    final String mCategory;
    /**
     * Characters and tags are each held as one String, and this class neither splits nor validates
     * them.
     */
    final String mCharacters;
    final String mTags;

    public BookFranchise(@Nonnull String id, @Nonnull String propertyId, @Nonnull String name, @Nonnull String category,
            @Nonnull String characters, @Nonnull String tags) {
        this.mId = id;
        this.mPropertyId = propertyId;
        this.mName = name;
        this.mCategory = category;
        this.mCharacters = characters;
        this.mTags = tags;
    }

    public @Nonnull String getId() {
        return mId;
    }

    public @Nonnull String getPropertyId() {
        return mPropertyId;
    }

    public @Nonnull String getName() {
        return mName;
    }

    public @Nonnull String getCategory() {
        return mCategory;
    }

    public @Nonnull String getCharacters() {
        return mCharacters;
    }

    public @Nonnull String getTags() {
        return mTags;
    }
}
