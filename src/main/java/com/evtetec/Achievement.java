/*
 * Holds one achievement as returned through AchievementController: its id, name, description,
 * completion state and date, whether it has been seen, and its list of steps. The constructor
 * stores each argument as given and the getters return the fields; nothing is computed or checked.
 */
package com.evtetec;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Achievement
 */
public final class Achievement implements Serializable {
    /** Achievementid */
    @Nonnull
    final String mAchievementId;

    /** Name */
    @Nonnull
    final String mName;

    /** Achievementdescription */
    @Nonnull
    final String mAchievementDescription;

    /** Completed */
    final boolean mCompleted;

    /** Completiondate */
    @Nonnull
    final String mCompletionDate;

    /** Seen */
    final boolean mSeen;

    /** User profile achievement steps */
    @Nonnull
    final ArrayList<AchievementStep> mUserProfileAchievementSteps;

    /**
     * Constructor
     */
    public Achievement(
            @Nonnull String achievementId,
            @Nonnull String name,
            @Nonnull String achievementDescription,
            boolean completed,
            @Nonnull String completionDate,
            boolean seen,
            @Nonnull ArrayList<AchievementStep> userProfileAchievementSteps) {
        // No argument is checked; @Nonnull only documents the expectation, so a null passed here
        // is stored and later handed back by the getter.
        this.mAchievementId = achievementId;
        this.mName = name;
        this.mAchievementDescription = achievementDescription;
        this.mCompleted = completed;
        this.mCompletionDate = completionDate;
        this.mSeen = seen;
        // The step list is kept as passed, not copied, so the caller and every reader of
        // getUserProfileAchievementSteps share one mutable list.
        this.mUserProfileAchievementSteps = userProfileAchievementSteps;
    }

    @Nonnull
    public String getAchievementId()
    {
        return mAchievementId;
    }

    @Nonnull
    public String getName()
    {
        return mName;
    }

    @Nonnull
    public String getAchievementDescription()
    {
        return mAchievementDescription;
    }

    public boolean getCompleted()
    {
        return mCompleted;
    }

    @Nonnull
    public String getCompletionDate()
    {
        return mCompletionDate;
    }

    public boolean getSeen()
    {
        return mSeen;
    }

    @Nonnull
    public ArrayList<AchievementStep> getUserProfileAchievementSteps()
    {
        // Returns the stored list itself, so adding or removing steps through it changes this
        // Achievement even though the field is final.
        return mUserProfileAchievementSteps;
    }
}
