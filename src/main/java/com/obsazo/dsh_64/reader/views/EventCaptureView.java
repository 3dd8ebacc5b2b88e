package com.obsazo.dsh_64.reader.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.obsazo.dsh_64.reader.utilities.TouchEventListener;

/**
 * Class that capture touch event and send it to its listener.
 */
public class EventCaptureView extends View implements View.OnTouchListener {

    //MARK: - Private Field(s)
    private TouchEventListener listener;

    //MARK: - Constructor
    public EventCaptureView( Context _Context ) {
        super(_Context);
    }
    /** END OF CONSTRUCTOR **/

    /**
     * METHODE : setTouchEventTarget (public)
     * DESC : Set the listener of the MotionEvent sent by this view
     * @param _Listener the listener of the view.
     */
    public void setTouchEventTarget( TouchEventListener _Listener ) {
        // Passing null restores the default View touch handling.
        listener = _Listener;
    }

    /**
     * Override from View: send the motion event to its listener
     * if one is set.
     * @param _Event The MotionEvent containing the event of the listener.
     */
    @Override
    public boolean onTouchEvent( MotionEvent _Event ) {
        if( listener != null ) {
            // The listener's return value decides consumption. Returning false on ACTION_DOWN
            // stops the rest of that gesture from reaching this view.
            return listener.passMotionEvent(_Event);
        } else {
            return super.onTouchEvent(_Event);
        }
    }

    /**
     * Override from OnTouchListener; always return false
     * because this view shouldn't capture the MotionEvent.
     */
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        // This only runs when the view is registered as a touch listener. Returning false lets the
        // target view handle the event itself.
        return false;
    }
}
