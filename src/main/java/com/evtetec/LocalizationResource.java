/*
 * Immutable localized text entry holding an id, a name, the text itself and a font size, all fixed
 * at construction.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class LocalizationResource implements Serializable {
    final String mResourceId;
    final String mResourceName;
    final String mLocalizedText;
    /**
     * Font size is a plain int with no check, so zero or a negative value is stored as given.
     */
    final int mFontSize;

    public LocalizationResource(@Nonnull String resourceId, @Nonnull String resourceName, @Nonnull String localizedText, int fontSize) {
        this.mResourceId = resourceId;
        this.mResourceName = resourceName;
        this.mLocalizedText = localizedText;
        this.mFontSize = fontSize;
    }

    public @Nonnull String getResourceId() {
        return mResourceId;
    }

    public @Nonnull String getResourceName() {
        return mResourceName;
    }

    public @Nonnull String getLocalizedText() {
        return mLocalizedText;
    }

    public int getFontSize() {
        return mFontSize;
    }
}
