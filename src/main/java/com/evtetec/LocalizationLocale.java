/*
 * Immutable locale record (id, code, display name and a last-modified long) exchanged with
 * LocalizationController's getters, SetCurrentLocale and GetLocalizationResources.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class LocalizationLocale implements Serializable {
    final String mId;
    final String mCode;
    final String mName;
    /**
     * Stored as a raw long, with no unit conversion or validation in this class.
     */
    final long mLastModified;

    public LocalizationLocale(@Nonnull String id, @Nonnull String code, @Nonnull String name, long lastModified) {
        this.mId = id;
        this.mCode = code;
        this.mName = name;
        this.mLastModified = lastModified;
    }

    public @Nonnull String getId() {
        return mId;
    }

    public @Nonnull String getCode() {
        return mCode;
    }

    public @Nonnull String getName() {
        return mName;
    }

    public long getLastModified() {
        return mLastModified;
    }
}
