/*
 * Immutable holder that pairs a franchise id with its optional icon and character-background
 * bytes, as passed to the franchise-data callbacks.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public final class BookFranchiseData implements Serializable {
    final String mFranchiseId;
    /**
     * The arrays are stored and returned by reference, so mutating the bytes a getter returns
     * changes what this object holds.
     */
    final byte[] mIcon;
    final byte[] mCharacterBackground;

    public BookFranchiseData(@Nonnull String franchiseId, @CheckForNull byte[] icon, @CheckForNull byte[] characterBackground) {
        this.mFranchiseId = franchiseId;
        this.mIcon = icon;
        this.mCharacterBackground = characterBackground;
    }

    public @Nonnull String getFranchiseId() {
        return mFranchiseId;
    }

    public @CheckForNull byte[] getIcon() {
        return mIcon;
    }

    public @CheckForNull byte[] getCharacterBackground() {
        return mCharacterBackground;
    }
}
