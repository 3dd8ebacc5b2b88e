package com.obsazo.dsh_64.widgets;

import android.support.v7.widget.RecyclerView;

/**
 * Turns RecyclerView scroll states into onScrollStart and onScrollEnd calls.
 */
public class CustomScrollListener extends RecyclerView.OnScrollListener {

    /**
     * An interface to make accessible method onScrollStart and onScrollEnd from
     * outside.
     */
    public interface ScrollEventListener {
        // Start scrolling
        void onScrollStart();

        // Scrolling end
        void onScrollEnd();
    }

    /***********************************************************************
     ************************* GLOBAL VARIABLES ****************************
     ***********************************************************************/

    private final String TAG = this.getClass().getName();
    private boolean m_isScrolling = false;
    private ScrollEventListener m_ScrollListener;

    /** END OF GLOBAL VARIABLES **/

    /**
     * Constructor
     * 
     * @param i_Listener
     *            : ScrollEventListener, instance that has been implemented
     *            ScrollEventListener
     */
    public CustomScrollListener(ScrollEventListener i_Listener) {

        // The listener is called without a null check, so it must be non-null.
        m_ScrollListener = i_Listener;

    }

    /***********************************************************************
     ************************** PUBLIC METHODS *****************************
     ***********************************************************************/
    /**
     * Notifies the listener when the RecyclerView's scroll state has changed.
     */
    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {

        switch (scrollState) {
        case RecyclerView.SCROLL_STATE_IDLE:
            // Scrolling stop.
            m_isScrolling = false;
            // IDLE always reports an end, even when no start was reported before.
            m_ScrollListener.onScrollEnd();
            break;
        case RecyclerView.SCROLL_STATE_DRAGGING:
            // Scrolling start.
            m_isScrolling = true;
            // DRAGGING always reports a start, so dragging during a fling reports a second start
            // before the end.
            m_ScrollListener.onScrollStart();
            break;
        case RecyclerView.SCROLL_STATE_SETTLING:
            // Hasn't scroll define yet, use for fling
            if (!m_isScrolling) {
                m_isScrolling = true;
                m_ScrollListener.onScrollStart();
            }
            break;
        default:
            break;
        }

    }

    /** END OF PUBLIC METHODS **/

}
