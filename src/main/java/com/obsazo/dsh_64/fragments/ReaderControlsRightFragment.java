/*
 * Runs the reader's last-page controls: read again, close the book and, in some cases, an unlock
 * button priced in credits. The unlock button is wired only when the host is a ReaderActivity, the
 * current book is a sample and the user is not a subscriber; otherwise it is disabled and hidden.
 * For a non-sample book in ReaderActivity, the first creation per reading sets the activity's
 * didCreditReading flag and posts a one-second delayed call to ReaderManager.didFinishReadingBook.
 * Button presses are handled on touch-down instead of click, then sent to EbookFixedActivity if it
 * hosts the fragment, or else to the current ReaderActivity taken from RefManager. The controls
 * layout is held only weakly, so the visibility methods do nothing once clear() has run or the
 * layout is gone.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.reader.activities.EbookFixedActivity;

import java.lang.ref.WeakReference;

public class ReaderControlsRightFragment extends  Fragment implements View.OnTouchListener {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    public final String TAG = getClass().getName();

    private TextView m_ReadAgainTextView;
    private TextView m_CloseBookTextView;

    private ImageButton m_ReadAgainButton;
    private ImageButton m_CloseBookButton;
    private Button m_UnlockButton;

    /**
     * Weak, so this fragment never keeps the layout alive; every reader must null-check get().
     */
    private WeakReference<LinearLayout> refLinearLayout;
    /**
     * Created only when the reading is credited in onViewCreated; stays null otherwise.
     */
    private Handler m_Handler;
    /**
     * Posted once from onViewCreated with a 1000 ms delay, so the finished-book flow starts after
     * the page has appeared.
     */
    private Runnable m_ShowDialogsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Log.v(TAG, "Show collect star dialog");
            ReaderManager.getInstance().didFinishReadingBook();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_reader_controls_right, container, false);

        m_ReadAgainTextView = (TextView) view.findViewById(R.id.control_right_tv_readagain);
        m_CloseBookTextView = (TextView) view.findViewById(R.id.control_right_tv_close);
        m_ReadAgainButton = (ImageButton) view.findViewById(R.id.control_right_b_readagain);
        m_CloseBookButton = (ImageButton) view.findViewById(R.id.control_right_b_close);
        m_UnlockButton = (Button) view.findViewById(R.id.control_right_b_unlock);

        m_ReadAgainButton.setOnTouchListener(this);
        m_CloseBookButton.setOnTouchListener(this);

        LinearLayout l_LayoutGroup = (LinearLayout) view.findViewById(R.id.reader_control_right_layout);
         refLinearLayout = new WeakReference<>(l_LayoutGroup);

        // getView() is still null here because onCreateView has not returned yet, so the view just
        // inflated is what gets passed.
        ReaderManager.getInstance().hideSystemUI(view);

        // Short-circuit order matters: the current activity from RefManager is cast to
        // ReaderActivity only after the host is confirmed to be one.
        if (getActivity() instanceof ReaderActivity && ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).isSampleBook()
                && !RefManager.getInstance().getUserController().GetCurrentUser().getSubscriber())
        {
            m_UnlockButton.setOnClickListener(new OnUnlockClickListener());
            int bookPrice = ReaderManager.getInstance().getBook().getPriceInCredits();
            // Exactly 1 uses the singular string; any other price, including 0, fills the first
            // "%d" of the plural template, e.g. 3 gives the template with "3" in place.
            if (bookPrice == 1)
            {
                String forOneToken = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_LAST_PAGE_UNLOCK_FOR_ONE_TOKEN);
                m_UnlockButton.setText(forOneToken);
            }
            else
            {
                String forMoreTokens = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_LAST_PAGE_UNLOCK_FOR_MORE_TOKENS).replaceFirst("%d", String.valueOf(bookPrice));
                m_UnlockButton.setText(forMoreTokens);
            }
        }
        else
        {
            // INVISIBLE rather than GONE, so the button keeps its space and the other controls do
            // not shift.
            m_UnlockButton.setEnabled(false);
            m_UnlockButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The root also gets this listener, so touches anywhere on the page are consumed; for a
        // single pointer its id matches no case and nothing happens.
        view.setOnTouchListener(this);

        m_ReadAgainTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_LAST_PAGE_READ_AGAIN));
        m_CloseBookTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_LAST_PAGE_CLOSE_BOOK));


        // Credit reading time only for non sample books, in ReaderActivity
        if(getActivity() instanceof ReaderActivity && !((ReaderActivity)RefManager.getInstance().getCurrentActivity()).isSampleBook())
        {
            // Show collect star dialog after a short delay, only once per reading
            if(!((ReaderActivity)RefManager.getInstance().getCurrentActivity()).didCreditReading())
            {
                ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).setDidCreditReading(true);

                // The no-argument Handler binds to the calling thread's looper, here the main
                // thread that runs lifecycle callbacks.
                m_Handler = new Handler();
                m_Handler.postDelayed(m_ShowDialogsRunnable, 1000L);
            }
        }
    }


    /**
     * Only target values of exactly 1 or 0 change visibility; scale runs 0.2 * target + 0.8, so 0
     * gives 0.8 and 1 gives 1.0.
     */
    public void animateVisibility(final float target)
    {
        final LinearLayout linearLayout = refLinearLayout.get();

        //noinspection ConstantConditions
        if (linearLayout != null)
        {
            if (target == 1)
            {
                // Made visible before the animation starts so the fade-in can be seen.
                linearLayout.setVisibility(View.VISIBLE);
            }

            float scaleTarget = 0.2f * target + 0.8f;
            linearLayout.animate()
                    .alpha(target)
                    .scaleX(scaleTarget)
                    .scaleY(scaleTarget)
                    .setDuration(250)
                    .withEndAction(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (target == 0)
                            {
                                // Set GONE only in the end action, so the fade-out plays before
                                // the layout is removed.
                                linearLayout.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Jumps to the faded, shrunk state that animateVisibility(0) ends in, but uses INVISIBLE, so
     * the layout keeps its space.
     */
    public void hideViewsInstantly()
    {
        LinearLayout linearLayout = refLinearLayout.get();

        //noinspection ConstantConditions
        if (linearLayout != null)
        {
            linearLayout.setVisibility(View.INVISIBLE);
            {
                linearLayout.setAlpha(0);
                linearLayout.setScaleX(0.8f);
                linearLayout.setScaleY(0.8f);
            }
        }
    }


    public void clear()
    {
        // Afterwards, animateVisibility and hideViewsInstantly both find null and do nothing.
        refLinearLayout.clear();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Acts on the press, not the release, so the action fires as soon as a finger lands.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_DOWN)
        {
            int index = event.getActionIndex();
            int pointerCount = event.getPointerCount();

            // With a single pointer, the touched view's id decides the action.
            if (pointerCount == 1)
            {
                switch (v.getId())
                {
                    case R.id.control_right_b_readagain: // read button
                        onReadAgainClicked();
                        break;

                    case R.id.control_right_b_close:
                        onCloseClicked();
                        break;
                }
            }
            else
            {
                // Multi-touch: find which button lies under the new pointer
                if (viewContainsPosition(m_ReadAgainButton, event.getX(index), event.getY(index)))
                {
                    onReadAgainClicked();
                }
                else if (viewContainsPosition(m_CloseBookButton, event.getX(index), event.getY(index)))
                {
                    onCloseClicked();
                }
            }
        }

        // Returning true consumes every event, so the views' own touch handling never runs.
        return true;
    }

    /**
     * Tests the point against the view's on-screen rectangle; e.g. a 50x40 view at (100,200) gives
     * [100,150) x [200,240), with right and bottom edges excluded and the coordinates truncated to
     * int.
     */
    private boolean viewContainsPosition(View i_View, float i_X, float i_Y)
    {
        int[] loc = new int[2];
        i_View.getLocationOnScreen(loc);
        Rect rect = new Rect(loc[0], loc[1], loc[0] + i_View.getWidth(), loc[1] + i_View.getHeight());

        return rect.contains((int) i_X, (int) i_Y);
    }

    private void onReadAgainClicked()
    {
        VibrationManager.vibrate();
        // The fixed-layout activity handles the action itself, and the early return skips the DMO
        // logging below.
        if (getActivity() instanceof EbookFixedActivity)
        {
            ((EbookFixedActivity) getActivity()).onReadAgainClick(m_ReadAgainButton);
            return;
        }

        DMOManager.getInstance().logTimingActionStart();

        // The action name joins "bookreader_bk#" with the current book's ISBN-13.
        String l_ReadyReadAgainDMOAction = "bookreader_bk#" + ReaderManager.getInstance().getBook().getIsbn13();
        DMOManager.getInstance().logGameAction(l_ReadyReadAgainDMOAction, "start", "reread", null);

        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).readAgain();
    }

    private void onCloseClicked()
    {
        VibrationManager.vibrate();
        // Same split as read-again: the fixed-layout activity closes itself, and otherwise the
        // current ReaderActivity goes back to the main activity.
        if (getActivity() instanceof EbookFixedActivity)
        {
            ((EbookFixedActivity) getActivity()).onCloseBookClick(m_CloseBookButton);
            return;
        }
        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).goBackToMainActivity();
    }


    /**
     * Attached only in the branch of onCreateView that shows the unlock button.
     */
    private class OnUnlockClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v )
        {
            VibrationManager.vibrate();

            // Passes this fragment's context; the unlock flow itself lives in ReaderManager.
            ReaderManager.getInstance().UnlockBook(getContext());
        }
    }
}
