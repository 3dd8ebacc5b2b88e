package com.obsazo.dsh_64.reader.utilities;

import android.view.MotionEvent;

/**
 * Provides a mechanism for a view to pass MotionEvents that it is not interested in to another
 * object.
 */
public interface TouchEventListener {

    /**
     * Passes a motion event on instead of consuming it.
     * @param motionEvent the motion event that needs processing
     * @return whether the motion event was consumed
     */
    boolean passMotionEvent(MotionEvent motionEvent);

}
