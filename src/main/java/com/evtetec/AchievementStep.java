package com.evtetec;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Achievementstep
 */
public final class AchievementStep implements Serializable {
    /** Achievementstepid */
    @Nonnull
    final String mAchievementStepId;

    /** Statisticvariablename */
    @Nonnull
    final String mStatisticVariableName;

    /** Name */
    @Nonnull
    final String mName;

    /** Achievementstepdescription */
    @Nonnull
    final String mAchievementStepDescription;

    /** Goal */
    final int mGoal;

    /** Currentgoalvalue */
    final int mCurrentGoalValue;

    /** Completed */
    final boolean mCompleted;

    /** Completiondate */
    @Nonnull
    final String mCompletionDate;

    /**
     * Constructor
     */
    public AchievementStep(
            @Nonnull String achievementStepId,
            @Nonnull String statisticVariableName,
            @Nonnull String name,
            @Nonnull String achievementStepDescription,
            int goal,
            int currentGoalValue,
            boolean completed,
            @Nonnull String completionDate) {
        // Goal and current value are stored without range checks; nothing here guarantees current
        // is at most goal.
        this.mAchievementStepId = achievementStepId;
        this.mStatisticVariableName = statisticVariableName;
        this.mName = name;
        this.mAchievementStepDescription = achievementStepDescription;
        this.mGoal = goal;
        this.mCurrentGoalValue = currentGoalValue;
        this.mCompleted = completed;
        this.mCompletionDate = completionDate;
    }

    @Nonnull
    public String getAchievementStepId()
    {
        return mAchievementStepId;
    }

    @Nonnull
    public String getStatisticVariableName()
    {
        return mStatisticVariableName;
    }

    @Nonnull
    public String getName()
    {
        return mName;
    }

    @Nonnull
    public String getAchievementStepDescription()
    {
        return mAchievementStepDescription;
    }

    /**
     * Target for the statistic named by getStatisticVariableName.
     */
    public int getGoal()
    {
        return mGoal;
    }

    /**
     * Progress toward getGoal.
     */
    public int getCurrentGoalValue()
    {
        return mCurrentGoalValue;
    }

    public boolean getCompleted()
    {
        return mCompleted;
    }

    /**
     * Kept as a string; no date format is checked here.
     */
    @Nonnull
    public String getCompletionDate()
    {
        return mCompletionDate;
    }
}
