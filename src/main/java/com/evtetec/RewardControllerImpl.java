package com.evtetec;

import org.json.JSONObject;

/**
 * RewardController in Java. Store section {@link #PENDING}: the welcome bundle init fetched when it
 * registered a new guest, until GetRewardItemBundleInCache hands it out once.
 */
final class RewardControllerImpl extends RewardController {
    static final String PENDING = "pendingReward";

    final RunLoop.Listeners<RewardControllerListener> mListeners = new RunLoop.Listeners<>();

    @Override
    public void AddRewardControllerListener(RewardControllerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void GetRewardItemBundle(String rewardBundleId) {
        Core.work(() -> {
            // A one-element array lets the lambda hand its result out; it stays null when the
            // fetch fails, so listeners get the error and null.
            RewardItemBundle[] bundle = {null};
            Error e = Core.attempt(() -> bundle[0] = Json.rewardItemBundle(Http.getObject("rewardbundles/" + Http.enc(rewardBundleId))));
            RewardItemBundle b = bundle[0];
            mListeners.post(l -> l.OnGetRewardItemBundle(e, b));
        });
    }

    /** The pending welcome bundle, once; null when there is none. */
    @Override
    public RewardItemBundle GetRewardItemBundleInCache() {
        Store store = Core.store();
        synchronized (store) {
            Object bundle = store.get(PENDING);
            // Absent, or not an object: nothing is pending.
            if (!(bundle instanceof JSONObject)) return null;
            // Removed under the same lock as the read, so two callers can never both receive the
            // bundle.
            store.remove(PENDING);
            return Json.rewardItemBundle((JSONObject) bundle);
        }
    }
}
