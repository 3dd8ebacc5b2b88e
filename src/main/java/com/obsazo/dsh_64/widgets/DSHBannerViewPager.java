package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obsazo.dsh_64.R;

/**
 * Banner pager that advances pages on a timer, keeps indicator dots in step, and reports taps.
 */
public class DSHBannerViewPager extends ViewPager {

    /***********************************************************************
     ************************* GLOBAL VARIABLES ****************************
     ***********************************************************************/
    private final String TAG                    = this.getClass().getName();
    
    public interface OnBannerClickListener {
        void onClick();
    }

    private final int RESOURCE_ON               = R.drawable.pageindicator_active;
    private final int RESOURCE_OFF              = R.drawable.pageindicator_inactive;
    /**
     * Milliseconds: 10 s between automatic page changes.
     */
    private final int TIMER_DELAY               = 10000;
    private final int THRESHOLD                 = 4;
    /**
     * Horizontal movement in pixels between down and up below which a touch counts as a tap.
     */
    private final int MIN_DISTANCE              = 20;

    private int m_CurrentIndex                  = 0;
    private float x1;
    private float x2;
    private int m_MoveCount                     = 0;

    private boolean m_SingleTapConfirmed        = false;
    boolean forward                             = true;

    private ImageView[] m_DotArray;
    private OnBannerClickListener m_Listener;
    private Handler m_Handler;
    /**
     * On the last page this steps back one; otherwise it steps forward one. With 3 pages the
     * sequence is 0, 1, 2, 1, 2, 1 and so on.
     */
    private Runnable m_RotatingRunnable = new Runnable() {
        int newPosition;
        
        @Override
        public void run() {
            // See if we reached the last page
            if (m_CurrentIndex >= getAdapter().getCount() - 1) {
                // Put the new position to the current index - 1 since we are moving
                // backward
                newPosition = m_CurrentIndex - 1;

                // Going backward right now
                forward = false;
            } else {
                // Put the new position to the current index + 1 since we need
                // to move
                // forward
                newPosition = m_CurrentIndex + 1;
            }
            // This calls the override below, which moves the dots. onPageSelected then restarts
            // the timer, which keeps the rotation going. If the page does not change, no new tick
            // is scheduled.
            setCurrentItem(newPosition, true);
        }

    };

    private LinearLayout m_PageIndicatorContainer = null;

    /** END OF GLOBAL VARIABLES **/

    /***********************************************************************
     **************************** CONSTRUCTOR ******************************
     ***********************************************************************/
    public DSHBannerViewPager(Context i_Context, AttributeSet attrs) {
        super(i_Context, attrs);

        // The Handler binds to the constructing thread's Looper, so the view must be created on
        // the UI thread.
        m_Handler = new Handler();

        // Subscribe to the onchange listener
        this.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // does not use it yet
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // does not use it yet
            }

            @Override
            public void onPageSelected(int position) {
                // Since we dont listen to the state of a scrolling, we need to keep track
                // Of the forward and backward of the scrolling
                forward = position > m_CurrentIndex ? true : false;
                // Use the position sent by the onPageSelected method
                switchTo(position);
                // stop the current rotating
                stopRotating();
                // And start a new one
                startRotating();
            }
        });
    }

    /**
     * Stops the timer before resetting the state. The dots and the adapter are left unchanged.
     */
    public void clear() {
        // Stop the banner rotation.
        this.stopRotating();

        // Reset the value for the next app.
        m_CurrentIndex = 0;
        forward = true;
        m_SingleTapConfirmed = false;
    }

    /**
     * METHODE : setListener (public) DESC : set the listener that listen to
     * click event on the pageViewPAgers
     * 
     * @param : OnBannerClickListener i_Listener, the listener
     */
    public void setListener(OnBannerClickListener i_Listener) {
        m_Listener = i_Listener;
    }

    /**
     * METHODE : onInterceptTouchEvent (public) DESC : env when a touch happens
     * on the view
     * 
     * @param : MotionEvent ev, contains the current state of the event
     * 
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super still tracks the gesture. Returning false leaves the events to the children, and
        // events they do not consume still reach onTouchEvent.
        super.onInterceptTouchEvent(ev);

        // do not grab the event from the children
        return false;
    }

    /**
     * METHODE : onTouchEvent (public) DESC : handles the down/up events, then
     * passes the event to the parent
     * 
     * @param : MotionEvent ev, contains the current state of the event
     * 
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // We listen to the down/up event
        this.handleEvent(ev);

        // Call parent method and pass the ev to see if event are handle on
        // parent
        return super.onTouchEvent(ev);

    }

    /**
     * Sees only the events that reach this view's onTouchEvent.
     */
    private void handleEvent(MotionEvent ev) {
        MotionEvent motionEvent = ev;

        switch (motionEvent.getAction()) {

        // what happens when the finger touches the screen
        case MotionEvent.ACTION_DOWN:
            x1 = motionEvent.getX();
            break;

        // what happens when the finger ends its presence on the screen
        case MotionEvent.ACTION_UP:

            x2 = motionEvent.getX();
            float deltaX = x2 - x1;

            // if distance is less than minimum, in our case 20, consider it to
            // be a click
            if (Math.abs(deltaX) < MIN_DISTANCE) {
                // The listener must be set before any touch. For example, down at x=100 and up at
                // x=115 gives a delta of 15, which counts as a click; up at x=125 does not.
                m_Listener.onClick();
            }

            // Since we don't get the direction in onTouchEvent,
            // we need to trick the rotations by stopping and reinitializing the
            // rotation

            // stop the current rotating
            stopRotating();
            // And start a new one
            startRotating();
            break;

        default:
            break;
        }

    }

    /**
     * METHODE : setCurrentItem (public) DESC : Set the current item and do the
     * special item switching.
     */
    @Override
    public void setCurrentItem(int item) {
        // Both overloads move the dots, so setPageIndicator must already have created m_DotArray.
        super.setCurrentItem(item);
        switchTo(item);
    }

    /**
     * METHODE : setCurrentItem (public) DESC : Set the current item and do the
     * special item switching.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        switchTo(item);
    }

    /**
     * METHODE : switchTo (private) DESC: change the background image of the page
     * indicator
     * 
     * @param : _i, integer that represents the new background image
     */
    private void switchTo(int _i) {
        // Both the old and the new index must be below the number of dots, so the dot count must
        // match the adapter count.
        m_DotArray[m_CurrentIndex].setImageResource(RESOURCE_OFF);
        m_DotArray[_i].setImageResource(RESOURCE_ON);

        m_CurrentIndex = _i;
    }

    /**
     * METHODE : startRotating (public) DESC : starts the timer which will then
     * move the banner to another page.
     */
    public void startRotating() {
        // With 0 or 1 pages the rotation never starts. Each call posts one more pending tick, so
        // call stopRotating first.
        if (this.getAdapter().getCount() > 1) {
            m_Handler.postDelayed(m_RotatingRunnable, TIMER_DELAY);
        } else {
            Log.w(TAG, "Not enough item to iterate a rotation.");
        }
    }

    /**
     * METHODE : stopRotating (public) DESC : Remove the current rotation runnable.
     */
    public void stopRotating() {
        // Removes every pending post of the runnable.
        m_Handler.removeCallbacks(m_RotatingRunnable);
    }

    /**
     * METHODE : setPageIndicator (public) DESC: Define the number of inactive
     * images according to the size of the adapter
     * 
     * @param : _Size, integer that defines the size of the pageIndicator
     *        container
     */
    public void setPageIndicator(LinearLayout i_IndicatorLayout, int _Size) {

        // Clears the previous container so that its dots do not linger. Passing the same container
        // empties it before it is refilled.
        if (m_PageIndicatorContainer != null) {
            m_PageIndicatorContainer.removeAllViews();
        }

        m_PageIndicatorContainer = i_IndicatorLayout;

        // At 160 DPI, with 1 dp = 1 px, but with other devices the dimension
        // might be different.
        int _dpDimens = (int) (getResources().getDimension(R.dimen.banner_page_indicator_size) / getResources()
                .getDisplayMetrics().density);
        // Pixels divided by density gives the dp number, which is then used as a pixel size. For
        // example, 24 dp at density 2.0 gives 48 px, divided to 24, so the dots are 24 px.
        int _dpMargins = (int) (getResources().getDimension(R.dimen.banner_page_indicator_margin) / getResources()
                .getDisplayMetrics().density);

        /* If banners, display banners and page indicator */
        if (_Size > 1) {
            // For 0 or 1 banners no dots are built, and m_DotArray keeps its previous value, or
            // null if never set.
            m_DotArray = new ImageView[_Size];

            // based on the default dpi (160), 1dp = 1px
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_dpDimens, _dpDimens);
            layoutParams.setMargins(_dpMargins, 0, _dpMargins, 0);

            ImageView _tempView;
            // loop through the number of active and inactive images
            for (int i = 0; i < m_DotArray.length; i++) {
                _tempView = new ImageView(getContext());
                // set the inactive image as the defaults
                _tempView.setImageResource(RESOURCE_OFF);
                // set the size of the image
                _tempView.setLayoutParams(layoutParams);
                // insert within our array for future loops
                m_DotArray[i] = _tempView;
                // add the view to the layout
                m_PageIndicatorContainer.addView(_tempView);
            }
        }

    }

}
