/*
 * Holds one profile rank's id, name, description and required star count, set once by the
 * constructor and read back through getters; it is Serializable.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class ProfileRank implements Serializable {

    // This class cannot be extended
    public ProfileRank(@Nonnull String ProfileRank_id, @Nonnull String ProfileRank_name, @Nonnull String ProfileRank_rankDescription, int ProfileRank_starRequired) {
        this.mId = ProfileRank_id;
        this.mName = ProfileRank_name;
        this.mRankDescription = ProfileRank_rankDescription;
        // The star count is stored without a range check, so zero or negative values pass through
        // unchanged.
        this.mStarRequired = ProfileRank_starRequired;
    }

    @Nonnull
    public String getId() { return mId; }

    @Nonnull
    public String getName() { return mName; }

    @Nonnull
    public String getRankDescription() { return mRankDescription; }

    public int getStarRequired() { return mStarRequired; }

    final String mId;
    final String mName;
    final String mRankDescription;
    final int mStarRequired;
}
