/*
 * Shows the reader's overlay menu: a book title, close and play/pause buttons, and a horizontal
 * strip of page thumbnails in which the current two-page spread is drawn larger. newInstance packs
 * the thumbnails and book into arguments, onCreateView unpacks them and binds the views, and
 * onViewCreated builds the adapter list with a blank cell at each end. The host then calls
 * setCurrentPageIndex to enlarge and scroll to a spread, which leaves the menu hidden, and open
 * and close fade it in and out. Clicks go either to an EbookFixedActivity host or to the current
 * ReaderActivity and the shared ReaderWebViewFragment playback. Several methods cast RefManager's
 * current activity to ReaderActivity, so that activity must be the reader whenever the host is not
 * an EbookFixedActivity.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.ReaderActivity;
import com.obsazo.dsh_64.adapters.HReaderMenuThumbAdapter;
import com.obsazo.dsh_64.cells.ReaderMenuThumbCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ReaderManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.reader.activities.EbookFixedActivity;
import com.obsazo.dsh_64.reader.utilities.Dimensions;
import com.obsazo.dsh_64.reader.utilities.PageCurlListener;
import com.obsazo.dsh_64.util.CustomScrollBarRecyclerView;
import com.obsazo.dsh_64.util.LinearLayoutHorizScrollManager;
import com.evtetec.Book;
import com.evtetec.labs.readium.ReaderWebViewFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class ReaderPopupMenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Fade time in milliseconds for open and close, passed to ViewPropertyAnimator.setDuration.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    public final String TAG = this.getClass().getName();

    /**
     * Argument keys shared by newInstance and onCreateView; values go in through putSerializable,
     * so the thumbnail list and the Book are stored as Serializable.
     */
    public static final String KEY_THUMBS = "thumbs";
    public static final String KEY_BOOK = "book";

    private Button m_CloseButton;
    private Button m_PlaybackButton;
    private TextView m_BookTitle;
    private TextView m_YouAreReadingTextView;
    private View m_BackgroundView;
    private LinearLayout m_BottomLayout;
    private LinearLayout m_MainLayout;
    private CustomScrollBarRecyclerView m_ListView;
    private RecyclerView.Adapter m_Adapter;
    /**
     * Weak references, so this fragment does not keep these objects alive once their owners drop
     * them.
     */
    private WeakReference<PageCurlListener> refListener;
    private WeakReference<ImageView> refLeftPage;
    private WeakReference<ImageView> refRightPage;

    /**
     * Small and big sizes for the left and right page images, built together by createLayoutParams
     * from one bitmap's size.
     */
    private LinearLayout.LayoutParams paramsLeftSmall;
    private LinearLayout.LayoutParams paramsRightSmall;
    private LinearLayout.LayoutParams paramsLeftBig;
    private LinearLayout.LayoutParams paramsRightBig;

    private int totalPages;
    private Book m_Book;
    /**
     * One entry per thumbnail cell; empty rather than null when no arguments were given.
     */
    private ArrayList<byte[]> m_Thumbs;

    public ReaderPopupMenuFragment() {

    }

    /**
     * Passing data through arguments rather than fields lets the framework recreate the fragment
     * with the same thumbnails and book.
     */
    public static ReaderPopupMenuFragment newInstance(ArrayList<byte[]> i_Thumbs, Book i_Book) {
        ReaderPopupMenuFragment _fragment = new ReaderPopupMenuFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_THUMBS, i_Thumbs);
        args.putSerializable(KEY_BOOK, i_Book);
        _fragment.setArguments(args);
        return _fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The keys set by newInstance; a fragment from a layout tag (EbookFixedActivity) has no
        // arguments: no thumbnails and no book (its host sets the title)
        Bundle _args = getArguments() != null ? getArguments() : new Bundle();
        // getSerializable returns a Serializable, hence the cast; the empty fallback lets the
        // thumbnail loop in onViewCreated run without null checks.
        m_Thumbs = _args.containsKey(KEY_THUMBS) ? (ArrayList<byte[]>) _args.getSerializable(KEY_THUMBS) : new ArrayList<byte[]>();
        // Null when absent, in which case onViewCreated leaves the title untouched.
        m_Book = (Book) _args.getSerializable(KEY_BOOK);

        View view = inflater.inflate(R.layout.fragment_reader_popup_menu, container, false);

        m_MainLayout = (LinearLayout) view.findViewById(R.id.reader_menu_mainLayout);
        m_CloseButton = (Button) view.findViewById(R.id.reader_menu_b_close);
        m_PlaybackButton = (Button) view.findViewById(R.id.reader_menu_b_playback);
        m_BookTitle = (TextView) view.findViewById(R.id.reader_menu_tv_bookTitle);
        m_YouAreReadingTextView = (TextView) view.findViewById(R.id.reader_menu_tv_youAreReading);
        m_BackgroundView = (View) view.findViewById(R.id.reader_menu_background);
        m_BottomLayout = (LinearLayout) view.findViewById(R.id.reader_menu_bottom_layout);
        m_ListView = (CustomScrollBarRecyclerView) view.findViewById(R.id.reader_menu_page_list);

        // All four views report to onClick; the bottom layout has no case there, so a tap on it
        // only vibrates.
        m_CloseButton.setOnClickListener(this);
        m_PlaybackButton.setOnClickListener(this);
        m_BackgroundView.setOnClickListener(this);
        m_BottomLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Localise
        m_YouAreReadingTextView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.READER_MENU_YOU_ARE_READING));
        if (m_Book != null) m_BookTitle.setText(m_Book.getTitle());

        // Recolor
        m_BookTitle.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        // Color.parseColor throws IllegalArgumentException if the primary colour string is not a
        // recognised format, which would abort view setup.
        m_CloseButton.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_ListView.setScrollBarColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));


        // Show play button
        m_PlaybackButton.setVisibility(!(getActivity() instanceof ReaderActivity) || ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).isAudioBook() ? View.VISIBLE:View.GONE);


        ArrayList<ReaderMenuThumbCell> readerMenuThumbCells = new ArrayList<>();

        // getDimension returns pixels for the current density; the cast drops the fraction.
        final int cellHeight = (int) RefManager.getInstance().getCurrentActivity().getResources().getDimension(R.dimen.reader_menu_thumb_height);

        // Blank cell ahead of the thumbnails, so thumbnail i sits at adapter position i + 1;
        // setCurrentPagesBig and setCurrentPageIndex work in these adapter positions.
        ReaderMenuThumbCell _newCell = new ReaderMenuThumbCell(null, cellHeight, 0, false);
        readerMenuThumbCells.add(0, _newCell);
        for (int i = 0; i < m_Thumbs.size(); i ++ ) {
            // The last argument alternates by thumbnail index: with three thumbnails, positions 1
            // to 3 get false, true, false, and the closing blank cell at position 4 gets true.
            ReaderMenuThumbCell _newCell2 = new ReaderMenuThumbCell(m_Thumbs.get(i), cellHeight, 0, i % 2 == 1);
            // Only thumbnail cells are registered; the two blank cells are not.
            ContentManager.addNotificationListener(_newCell2);
            readerMenuThumbCells.add(i+1, _newCell2);
        }

        ReaderMenuThumbCell _newCell2_ = new ReaderMenuThumbCell(null, cellHeight, 0, true);
        // Index size + 1 is the end of the list, giving size + 2 cells in all.
        readerMenuThumbCells.add(m_Thumbs.size()+1, _newCell2_);

        m_Adapter = new HReaderMenuThumbAdapter(readerMenuThumbCells);

        final LinearLayoutHorizScrollManager _layoutManager = new LinearLayoutHorizScrollManager(this.getActivity());
        _layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // onViewCreated already runs on the main thread, where runOnUiThread runs the task at
        // once, so adapter and layout manager are in place before this method returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_ListView.setAdapter(m_Adapter);
                m_ListView.setLayoutManager(_layoutManager);
            }
        });



    }

    @Override
    public void onClick(View view) {
        // Vibrates for every click, including bottom-layout taps that match no case.
        VibrationManager.vibrate();
        switch (view.getId()) {
            case R.id.reader_menu_b_close:
            case R.id.reader_menu_background:
                // An EbookFixedActivity host handles close itself; the break inside the if keeps
                // it from reaching the ReaderActivity cast below.
                if (getActivity() instanceof EbookFixedActivity) {
                    ((EbookFixedActivity) getActivity()).onCloseMenuClick(view);
                    break;
                }
                ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).hideReaderMenu();
                break;
            case R.id.reader_menu_b_playback:
                if (getActivity() instanceof EbookFixedActivity) {
                    ((EbookFixedActivity) getActivity()).onPlayPauseClick(view);
                    break;
                }
                // Shows the icon for the state after the toggle: while reading aloud it switches
                // to play, otherwise to pause.
                setPlaybackButton(!ReaderWebViewFragment.getInstance().isReaderPlaying());
                ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).hideReaderMenu();
                // When doNeedContinuePlaying is true the menu only hides and the icon flips;
                // otherwise the web view fragment is shown for the last created controls fragment,
                // left passing true and right false, and then playback toggles.
                if (!((ReaderActivity) RefManager.getInstance().getCurrentActivity()).doNeedContinuePlaying()) {
                    if (ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsLeftFragment.class) {
                        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).showReaderWebViewFragment(true);
                    } else if (ReaderManager.getInstance().GetLastClassInstantiated() == ReaderControlsRightFragment.class) {
                        ((ReaderActivity) RefManager.getInstance().getCurrentActivity()).showReaderWebViewFragment(false);
                    }
                    ReaderWebViewFragment.getInstance().toggleMediaPlayer();
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaching listeners drops the views' references to this fragment; the views are used
        // without null checks, so onCreateView must have run.
        m_CloseButton.setOnClickListener(null);
        m_PlaybackButton.setOnClickListener(null);
        m_BackgroundView.setOnClickListener(null);
        m_BottomLayout.setOnClickListener(null);
    }

    public void setListener(PageCurlListener listener) {
        refListener = new WeakReference<PageCurlListener>(listener);
    }

    /**
     * Null-safe so it can run before the view exists; leaving alpha at zero is what lets open fade
     * in from nothing.
     */
    public void hideViewsInstantly() {
        if (m_MainLayout != null) {
            m_MainLayout.setAlpha(0.0f);
            m_MainLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the view to exist; it becomes visible first so the alpha animation to 1 over 300 ms
     * can be seen.
     */
    public void open() {
            m_MainLayout.setVisibility(View.VISIBLE);
            m_MainLayout.animate().alpha(1.0f).setDuration((long) (ANIMATION_DURATION));
    }

    public void close() {
        // Visibility switches to INVISIBLE only in the end action, after the fade, so the menu
        // stays drawn while it fades out.
        m_MainLayout.animate().alpha(0.0f).setDuration((long) (ANIMATION_DURATION)).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (m_MainLayout != null) {
                    m_MainLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void clear() {

    }

    /**
     * Call after onViewCreated, since it reads the adapter and layout manager set there.
     */
    public void setCurrentPageIndex(final int nowIndex) {
        Log.v(TAG, "setCurrentPageIndex " + nowIndex);

        final int leftPageIndex = nowIndex;

        setPreviousPagesSmall();
        setCurrentPagesBig(nowIndex);
        positionScrollView(leftPageIndex);

        // The scroll target is always the right cell of the spread: index 4 scrolls to position 5,
        // and index 5 also to 5. Its offset is half the display width, 540 pixels on a 1080-pixel
        // screen.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // screen to centre to
        int scrollDest = metrics.widthPixels/2;


        ((LinearLayoutHorizScrollManager)m_ListView.getLayoutManager()).scrollToPositionWithOffset(nowIndex % 2 != 1? nowIndex + 1 : nowIndex, scrollDest);

        // Leaves the menu hidden at alpha zero, so a later open() fades it in already scrolled.
        hideViewsInstantly();
    }

    public void setPlaybackButton(boolean isVoicePlaying){
        // Pause icon while reading aloud, play icon otherwise.
        Drawable playbackBackground = ContextCompat.getDrawable(RefManager.getInstance().getCurrentActivity(), isVoicePlaying ? R.drawable.reader_btn_pause : R.drawable.reader_btn_play);
        m_PlaybackButton.setBackground(playbackBackground);
    }

    private void positionScrollView(final int pageIndex) {

    }

    public void createPagePreviews(final ArrayList<Bitmap> bitmaps) {

    }

    /**
     * Small params are 80 percent of the bitmap size, truncated: a 200 by 300 bitmap gives 160 by
     * 240. Left params take an 8 dp margin on the left and bottom, right params on the right and
     * bottom, leaving no gap where the two pages of a spread meet.
     */
    private void createLayoutParams(Bitmap bitmapForScale) {
        int width = bitmapForScale.getWidth();
        int height = bitmapForScale.getHeight();

        int margin = (int)Dimensions.getFloatForDp(8);

        paramsLeftSmall = new LinearLayout.LayoutParams((int) (width * 0.8), (int) (height * 0.8));
        paramsLeftSmall.setMargins(margin, 0, 0 , margin);
        paramsRightSmall = new LinearLayout.LayoutParams((int) (width * 0.8), (int) (height * 0.8));
        paramsRightSmall.setMargins(0, 0, margin, margin);
        paramsLeftBig = new LinearLayout.LayoutParams(width, height);
        paramsLeftBig.setMargins(margin, 0, 0 , margin);
        paramsRightBig = new LinearLayout.LayoutParams(width, height);
        paramsRightBig.setMargins(0, 0, margin, margin);
    }

    /**
     * Returns the last enlarged left and right images to small size, then clears the weak
     * references so the same views are not shrunk again on the next call.
     */
    private void setPreviousPagesSmall() {
        if (refLeftPage != null) {
            ImageView imageViewLeft = refLeftPage.get();
            if (imageViewLeft != null) {
                imageViewLeft.setLayoutParams(paramsLeftSmall);
            }
            refLeftPage.clear();
        }
        if (refRightPage != null) {
            ImageView imageViewRight = refRightPage.get();
            if (imageViewRight != null) {
                imageViewRight.setLayoutParams(paramsRightSmall);
            }
            refRightPage.clear();
        }
    }

    private void setCurrentPagesBig(final int pageIndex) {
        int leftPageIndex = pageIndex;
        int rightPageIndex = pageIndex + 1;

        final int cellHeight = (int) RefManager.getInstance().getCurrentActivity().getResources().getDimension(R.dimen.reader_menu_thumb_height);

        // Spreads pair an even position with the next one: index 4 gives positions 4 and 5, index
        // 5 also gives 4 and 5, and index 0 gives the leading blank cell and the first thumbnail.
        if (pageIndex % 2 == 1) {
            leftPageIndex = pageIndex - 1;
            rightPageIndex = pageIndex;
        }

        ReaderMenuThumbCell thumbcell;
        // Casts to HReaderMenuThumbAdapter, so the adapter built in onViewCreated must be in
        // place.
        for (int i = 0; i < ((HReaderMenuThumbAdapter)m_Adapter).getItemCount(); i++) {
            thumbcell = ((HReaderMenuThumbAdapter)m_Adapter).getItemAtPosition(i);
            // Every other cell, blank end cells included, shrinks to 75 percent with no bottom
            // margin, while the spread keeps full height with a 10 percent bottom margin. With a
            // 200-pixel cell that is 150 against 200 plus 20, and the adapter is refreshed once
            // after all cells are set.
            thumbcell.setHeight(  (i != leftPageIndex && i != rightPageIndex) ? (int) (cellHeight * 0.75) : cellHeight);
            thumbcell.setBottomMargin( (i != leftPageIndex && i != rightPageIndex) ? 0 : (int) (cellHeight * 0.1));
        }
        ( (HReaderMenuThumbAdapter)m_Adapter).refresh();

    }

    /**
     * Replaces any title taken from the book argument; needs the view to exist.
     */
    public void setBookTitle(String title){
        m_BookTitle.setText(title);
    }
}
