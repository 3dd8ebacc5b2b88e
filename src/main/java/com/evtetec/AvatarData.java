/*
 * Holds one avatar's id and three optional byte arrays, all set once by the constructor through
 * final fields. The getters hand back the stored array references, not copies, so changing a
 * returned array also changes what this object holds. Any of the arrays may be null; only the id
 * is marked non-null.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public final class AvatarData implements Serializable {
    @Nonnull
    /*package*/ final String mAvatarId;

    @CheckForNull
    /*package*/ final byte[] mIcon;

    @CheckForNull
    /*package*/ final byte[] mHero;

    @CheckForNull
    /*package*/ final byte[] mHeroBg;

    public AvatarData(@Nonnull String avatarId, @CheckForNull byte[] icon, @CheckForNull byte[] hero, @CheckForNull byte[] heroBg) {
        this.mAvatarId = avatarId;
        this.mIcon = icon;
        this.mHero = hero;
        this.mHeroBg = heroBg;
    }

    @Nonnull
    public String getAvatarId() {
        return this.mAvatarId;
    }

    @CheckForNull
    public byte[] getIcon() {
        return this.mIcon;
    }

    @CheckForNull
    public byte[] getHero() {
        return this.mHero;
    }

    @CheckForNull
    public byte[] getHeroBg() {
        return this.mHeroBg;
    }
}
