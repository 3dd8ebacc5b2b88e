package com.evtetec;

/**
 * RewardController in Java (notes/core.md 3.6); issue 3 fills the method bodies.
 */
final class RewardControllerImpl extends RewardController {
    final RunLoop.Listeners<RewardControllerListener> mListeners = new RunLoop.Listeners<>();

    @Override
    public void AddRewardControllerListener(RewardControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void GetRewardItemBundle(String rewardBundleId) {
    }

    @Override
    public RewardItemBundle GetRewardItemBundleInCache() {
        return null;
    }
}
