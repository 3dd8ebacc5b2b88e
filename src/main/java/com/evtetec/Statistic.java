/*
 * Immutable, serializable value holding reading counts for one profile id: books read, days with
 * reading and pages turned, set once by the constructor and exposed through getters.
 */
package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class Statistic implements Serializable {

    final String mProfileId;

    final int mNbrBookRead;

    final int mNbrDayBookRead;

    final int mNbrPageTurned;

    public Statistic(@Nonnull String profileId,
                     int nbrBookRead,
                     int nbrDayBookRead,
                     int nbrPageTurned) {
        mProfileId = profileId;
        mNbrBookRead = nbrBookRead;
        mNbrDayBookRead = nbrDayBookRead;
        mNbrPageTurned = nbrPageTurned;
    }

    @Nonnull
    public String getProfileId() {
        return mProfileId;
    }

    public int getNbrBookRead() {
        return mNbrBookRead;
    }

    public int getNbrDayBookRead() {
        return mNbrDayBookRead;
    }

    public int getNbrPageTurned() {
        return mNbrPageTurned;
    }
}
