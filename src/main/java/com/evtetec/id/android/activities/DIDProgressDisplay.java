/*
 * Shows a DIDProgress fragment over the activity's content view and later removes it.
 * startProgress adds the single fragment instance under a fixed tag, onProgress passes the
 * progress value to it, stopProgress removes it, and isProgressShowing asks the fragment whether
 * it is visible. Each fragment transaction first checks that the activity is alive and that its
 * fragment manager is not destroyed.
 */
package com.evtetec.id.android.activities;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDProgress;
import com.evtetec.id.android.DIDUtils;
import com.evtetec.id.android.processor.DIDInternalElement;

/**
 * A helper which wraps the DIDProgress fragment and adds it to and removes it from
 * the parent activity.
 */
@DIDInternalElement
class DIDProgressDisplay {


    private static final String TAG_DID_PROGRESS = "DID_PROGRESS";

    private FragmentActivity activity;

    private DIDProgress progressView;

    protected DIDProgressDisplay(FragmentActivity activity) {
        this.activity = activity;
        // One fragment instance is created per display and reused for every start and stop.
        progressView = new DIDProgress();
    }

    protected void startProgress() {
        if (DIDUtils.isContextAlive(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();

            // The tag lookup keeps a second start from adding a duplicate fragment while one is
            // already attached.
            if(!fm.isDestroyed() && (fm.findFragmentByTag(TAG_DID_PROGRESS) == null)) {
                // commitAllowingStateLoss lets the add go through after the activity has saved its
                // state; any IllegalStateException still thrown is logged instead of propagating.
                try {
                    fm
                        .beginTransaction()
                        .add(android.R.id.content, progressView, TAG_DID_PROGRESS)
                        .commitAllowingStateLoss();
                } catch(IllegalStateException e) {
                    DIDLogger.logException(TAG_DID_PROGRESS, e);
                }
            }
        }
    }

    protected void onProgress(int loadingProgress) {
        if(DIDUtils.isContextAlive(activity)) {
            progressView.setProgress(loadingProgress);
        }
    }

    protected void stopProgress() {
        if (DIDUtils.isContextAlive(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();

            if(!fm.isDestroyed()) {
                try {
                    // Removes by instance rather than by tag, so only the fragment this display
                    // added is taken off.
                    fm
                        .beginTransaction()
                        .remove(progressView)
                        .commitAllowingStateLoss();
                } catch(IllegalStateException e) {
                    DIDLogger.logException(TAG_DID_PROGRESS, e);
                }
            }
        }
    }

    protected boolean isProgressShowing() {
        // Reflects the fragment's own visibility, not whether startProgress was called.
        return progressView.isVisible();
    }
}
