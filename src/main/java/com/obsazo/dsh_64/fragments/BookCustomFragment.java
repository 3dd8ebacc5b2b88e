/*
 * Displays a book carousel with its own title and background colour on top of BookFragment.
 * newInstance packs the module id, section, title, colour and book list into the arguments.
 * onCreate unpacks them into the inherited fields, and setupUI applies the title, the "see all"
 * label and the background colour on the UI thread, then turns off downloads.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.evtetec.Book;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Book Custom Fragment
 */
public class BookCustomFragment extends BookFragment {

    /**
     * Both keys are shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_BG_COLOR = "background_color";

    @SuppressWarnings("unchecked")
    public static BookCustomFragment newInstance(String i_ModuleId, String i_Section, String i_Title,
                                                 ArrayList<Book> i_Books, String i_BackgroundColor) {
        BookCustomFragment _fragment = new BookCustomFragment();
        Bundle args = new Bundle();
        args.putString("module_id", i_ModuleId);
        args.putString("section", i_Section);
        args.putString(KEY_TITLE, i_Title);
        args.putString(KEY_BG_COLOR, i_BackgroundColor);
        // The book list travels as a Serializable, and onCreate casts it back to ArrayList<Book>
        // without a type check.
        args.putSerializable("books", i_Books);
        _fragment.setArguments(args);

        return _fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation starts with an empty map of book ids to positions.
        m_HashBookIdPosition = new HashMap<>();
        m_ModuleId = getArguments().getString("module_id");
        m_Title = getArguments().getString(KEY_TITLE);
        m_BackgroundColor = getArguments().getString(KEY_BG_COLOR);
        m_Books = (ArrayList<Book>) getArguments().getSerializable("books");

    }

    @Override
    protected void setupUI() {
        // Posting to the UI thread lets setupUI be called from any thread, but m_rootView must
        // already be inflated when the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setTitle(m_Title, DSHContentHelper.getPrimaryColor());

                TextView tw_SeeAll = (TextView) m_rootView.findViewById(R.id.carousel_book_allbooks);
                String seeAllText = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CAROUSEL_SEE_ALL);
                tw_SeeAll.setText(seeAllText);
                tw_SeeAll.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                tw_SeeAll.setVisibility(View.VISIBLE);

                FrameLayout fl_background = (FrameLayout) m_rootView.findViewById(R.id.carousel_book_background);
                // Color.parseColor accepts values such as "#FF8800" or "#80FF8800". Other strings
                // throw IllegalArgumentException.
                fl_background.setBackgroundColor(Color.parseColor(m_BackgroundColor));

                // This is set inside the runnable, so downloads stay allowed until the UI thread
                // has run it.
                m_DownloadAllowed = false;
            }
        });
    }

}
