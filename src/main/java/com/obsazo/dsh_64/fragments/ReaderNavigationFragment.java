/*
 * Runs the reader's navigation bar, whose five buttons share one click handler that vibrates and
 * then acts on the current ReaderActivity from RefManager. Font and menu are mutually exclusive:
 * font appears only for reflowable books and menu only for fixed-layout ones, decided once at
 * creation. Previous and next read ReaderManager.GetLastClassInstantiated as the current position:
 * the left controls fragment sits before the first page, the right controls fragment after the
 * last, and ReaderWebViewFragment means an ordinary book page. At either edge, the move that would
 * go past it does nothing.
 */
package com.obsazo.dsh_64.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.labs.readium.ReaderWebViewFragment;

public class ReaderNavigationFragment extends Fragment implements View.OnClickListener {

    public final  String TAG = getClass().getName();

    private Button m_HomeButton;
    private Button m_FontButton;
    private Button m_PrevButton;
    private Button m_MenuButton;
    private Button m_NextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader_navigation, container, false);

        m_HomeButton = (Button) view.findViewById(R.id.reader_btn_home);
        m_FontButton = (Button) view.findViewById(R.id.reader_btn_font);
        m_PrevButton = (Button) view.findViewById(R.id.reader_btn_previous);
        m_MenuButton = (Button) view.findViewById(R.id.reader_btn_menu);
        m_NextButton = (Button) view.findViewById(R.id.reader_btn_next);

        m_HomeButton.setOnClickListener(this);
        m_FontButton.setOnClickListener(this);
        m_PrevButton.setOnClickListener(this);
        m_MenuButton.setOnClickListener(this);
        m_NextButton.setOnClickListener(this);

        // The same isBookFixedLayout result is used inverted for font and direct for menu, so
        // exactly one of the two shows.
        showFontButton(!((ReaderActivity)RefManager.getInstance().getCurrentActivity()).isBookFixedLayout());
        showMenuButton(((ReaderActivity)RefManager.getInstance().getCurrentActivity()).isBookFixedLayout());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Detaching the listeners drops the buttons' references back to this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        m_HomeButton.setOnClickListener(null);
        m_FontButton.setOnClickListener(null);
        m_PrevButton.setOnClickListener(null);
        m_MenuButton.setOnClickListener(null);
        m_NextButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {

        VibrationManager.vibrate();

        switch (v.getId())
        {
            case R.id.reader_btn_home:
                //Go back to the main activity, logging the quit while on a book page
                if((ReaderManager.getInstance().GetLastClassInstantiated() != ReaderControlsLeftFragment.class) &&
                        (ReaderManager.getInstance().GetLastClassInstantiated() != ReaderControlsRightFragment.class))
                {
                    // Closes the timing opened for the book and logs an "end"/"quit" action, both
                    // under ReaderManager's DMO prefix.
                    DMOManager.getInstance().logTimingActionEnd(ReaderManager.getInstance().getDMOPrefix());
                    DMOManager.getInstance().logGameAction(ReaderManager.getInstance().getDMOPrefix(),
                            "end", "quit", null);
                }
                ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).goBackToMainActivity();
                break;

            case R.id.reader_btn_font:
                //open reader font settings page
                ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).openFontSettings();
                break;

            case R.id.reader_btn_previous:
                // A previous press on the left controls page does nothing, and any class other
                // than the two checked below also does nothing.
                if(ReaderManager.getInstance().GetLastClassInstantiated() != ReaderControlsLeftFragment.class)
                {
                    if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class)
                    {
                        if(((ReaderActivity)RefManager.getInstance().getCurrentActivity()).isBookFixedLayout())
                        {
                            //Open last fixed page
                            ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).
                                    openPageFromID(((ReaderActivity)RefManager.getInstance().
                                            getCurrentActivity()).getReaderWebViewFragment().getPageCount() - 1);
                        }
                        else
                        {
                            //Open last reflowable page
                            ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).openLastReflowablePage();
                        }
                    }
                    else if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderWebViewFragment.class)
                    {
                        //Open previous page
                        ((ReaderActivity)RefManager.getInstance().getCurrentActivity()).openPreviousPage();
                    }
                }
                break;

            case R.id.reader_btn_next:
                // Mirrors previous: a press on the right controls page does nothing, and from the
                // left controls page it jumps to page id 0.
                if(ReaderManager.getInstance().GetLastClassInstantiated() != ReaderControlsRightFragment.class)
                {
                    if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class)
                    {
                        //Open first page
                        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openPageFromID(0);
                    }
                    else  if(ReaderManager.getInstance().GetLastClassInstantiated() == ReaderWebViewFragment.class)
                    {
                        //Open next page
                        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).openNextPage();
                    }
                }
                break;

            case  R.id.reader_btn_menu:
                //Show reader menu popup
                ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).showReaderPopupMenuFragment();
                break;
        }
    }

    /**
     * INVISIBLE instead of GONE keeps each button's slot, so the rest of the bar does not move.
     */
    public void showFontButton(boolean i_Show)
    {
        m_FontButton.setVisibility(i_Show? View.VISIBLE : View.INVISIBLE);
    }

    public void showPrevButton(boolean i_Show)
    {
        m_PrevButton.setVisibility(i_Show? View.VISIBLE : View.INVISIBLE);
    }

    public void showNextButton(boolean i_Show)
    {
        m_NextButton.setVisibility(i_Show? View.VISIBLE : View.INVISIBLE);
    }

    public void showMenuButton(boolean i_Show)
    {
        m_MenuButton.setVisibility(i_Show? View.VISIBLE : View.INVISIBLE);
    }
}
