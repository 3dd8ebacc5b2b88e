/*
 * Turns horizontal flings on the reader web view into page turns through ReadiumJSApi. When media
 * overlay playback is available and playing, it also steps the overlay in the same direction. If
 * the fragment reports no further page in the swipe direction, the current ReaderActivity is asked
 * to show its side controls instead. Zoomed views, multitouch gestures and missing events return
 * false so other handling can take them.
 */
package com.evtetec.labs.readium;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.labs.readium.model.ReadiumJSApi;

public class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private ReadiumJSApi mReadiumJSApi;
    private ReaderWebViewFragment readerWebViewFragment;

    CustomGestureDetector(ReadiumJSApi readiumJSApi, ReaderWebViewFragment readerWebViewFragment) {
        mReadiumJSApi = readiumJSApi;
        this.readerWebViewFragment = readerWebViewFragment;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (readerWebViewFragment.isZoomed()) return false;
        if (e1 == null || e2 == null) return false;

        // multitouch
        if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
            return false;
        } else {
            try {
                // right to left swipe
                if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
                    if(readerWebViewFragment.canGoNext) {
                        mReadiumJSApi.openPageRight();
                        changeMoPage(true);
                    } else {
                        ((ReaderActivity)RefManager.getInstance().getCurrentActivity())
                                .showReaderControlsRightFragment();
                    }
                    return true;
                }
                else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
                    if(readerWebViewFragment.canGoPrev) {
                        mReadiumJSApi.openPageLeft();
                        changeMoPage(false);
                    } else {
                        // At the first page the left controls are shown only for audiobooks;
                        // otherwise the swipe is still consumed but does nothing.
                        if(((ReaderActivity)RefManager.getInstance().getCurrentActivity()).isAudioBook()) {
                            ((ReaderActivity) RefManager.getInstance().getCurrentActivity())
                                    .showReaderControlsLeftFragment();
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Returning false leaves single taps unconsumed.
        return false;
    }

    /**
     * Reads static flags on ReaderWebViewFragment, so the overlay only moves when it is both
     * available and currently playing.
     */
    private void changeMoPage(boolean isNext){
        if(ReaderWebViewFragment.mIsMoAvailable){
            if(ReaderWebViewFragment.mIsMoPlaying){
                if (isNext) mReadiumJSApi.nextMediaOverlay();
                else mReadiumJSApi.previousMediaOverlay();
            }
        }
    }
}
