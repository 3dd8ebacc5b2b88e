/*
 * Shows a fixed list of books in a vertical grid, with a trash toggle for the built-in lists and a
 * result count. newInstance packs the type, title, search text and books into arguments. onCreate
 * unpacks them and wraps each book in a BookCell that listens to ContentManager until onDestroy.
 * onCreateView and onViewCreated bind and fill the header. onStart builds the adapter before
 * setting the trash mode, and that order matters because setState walks the adapter's cells. While
 * resumed, the fragment also listens to ContentManager, refreshing one cell, the whole list, or
 * rebuilding it after a delay.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.PopoverView;
import com.obsazo.dsh_64.widgets.DSHGridLayoutManager;
import com.obsazo.dsh_64.widgets.GridSpaceItemDecoration;
import com.evtetec.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Module to display all book informations in a vertical grid.
 */

public class GridBooksFragment extends Fragment implements
        ContentManager.NotificationListener, View.OnClickListener {
    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same key.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_BOOKS = "books";
    private final String TAG = getClass().getName();
    /**
     * Layout resource handed to HBookAdapter for each grid cell.
     */
    private int CELL_LAYOUT = R.layout.item_book_grid;
    private VIEW_TYPE m_ViewType;
    /**
     * Starts as DISABLED in onCreate, then onStart sets it to GONE for custom lists or DISABLED
     * for the two built-in ones.
     */
    private TRASH_MODE m_CurrentTrashMode;
    private GridLayoutManager m_LayoutManager;
    private HBookAdapter m_Adapter;
    private View m_rootView;
    private LinearLayout m_HeaderView;
    private LinearLayout m_SubHeaderView;
    private TextView m_TitleView;
    private Button m_TrashButtonView;
    private ImageView m_TrashIcon;
    private TextView m_SearchResultView;
    private TextView m_SearchInputView;
    private RecyclerView m_ListView;
    /**
     * Built from m_Books in the same order, so index i in m_Books is the adapter position of its
     * cell; notify relies on this.
     */
    private ArrayList<BookCell> m_BooksCells;
    private List<Book> m_Books;
    private PopoverView m_PopoverView;
    private String m_Title;
    private String m_SearchInput;
    private boolean m_isLocalized = false;
    private boolean m_isCustom = false;

    public GridBooksFragment() {
        // Required empty public constructor
    }

    /**
     * Create new instance of the fragment.
     *
     * @param i_Type         Search result or all book view.
     * @param i_Title        List title
     * @param i_SearchInput  String to notify the user search input.
     * @param i_Books        Books to display.
     */
    public static GridBooksFragment newInstance(VIEW_TYPE i_Type,
                                                String i_Title,
                                                String i_SearchInput,
                                                ArrayList<Book> i_Books) {
        // The values travel as arguments rather than constructor parameters, so the framework can
        // recreate the fragment through the empty constructor and still read them.
        GridBooksFragment _fragment = new GridBooksFragment();

        final Bundle args = new Bundle();

        args.putSerializable(KEY_TYPE, i_Type);
        args.putString(KEY_TITLE, i_Title);
        args.putString(KEY_SEARCH, i_SearchInput);
        args.putSerializable(KEY_BOOKS, i_Books);

        _fragment.setArguments(args);

        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_CurrentTrashMode = TRASH_MODE.DISABLED;
        m_Title = getArguments().getString(KEY_TITLE);
        m_SearchInput = getArguments().getString(KEY_SEARCH);
        m_ViewType = (VIEW_TYPE) getArguments().getSerializable(KEY_TYPE);
        // Unchecked cast; newInstance always stores an ArrayList<Book> under KEY_BOOKS.
        m_Books = (ArrayList<Book>) getArguments().getSerializable(KEY_BOOKS);

        // Cells are built once per fragment, not per view; each one is added as a content
        // listener until onDestroy.
        m_BooksCells = setupCells(m_Books);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        m_rootView = inflater.inflate(R.layout.pageview_gridbooks, container, false);

        m_HeaderView = (LinearLayout) m_rootView.findViewById(R.id.gridbooks_header);
        m_SubHeaderView = (LinearLayout) m_rootView.findViewById(R.id.gridbooks_sub_header);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.gridbooks_title);
        m_TrashButtonView = (Button) m_rootView.findViewById(R.id.gridbooks_button);
        m_TrashIcon = (ImageView) m_rootView.findViewById(R.id.gridbooks_trash_icon);
        m_SearchResultView = (TextView) m_rootView.findViewById(R.id.gridbooks_search_result);
        m_SearchInputView = (TextView) m_rootView.findViewById(R.id.gridbooks_search_input);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.gridbooks_list);

        // A list counts as custom when its title matches neither localized title, "my books" nor
        // "my library". Custom lists get no trash button and may get localized cells.
        m_isCustom = !m_Title.equals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_BOOKS_TITLE)) &&
                !m_Title.equals(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_TITLE));

        m_TrashButtonView.setOnClickListener(this);
        m_HeaderView.setOnClickListener(this);
        m_SubHeaderView.setOnClickListener(this);

        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_TitleView, getContext());
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_SearchResultView, getContext());
        DSHStyleHelper.applyMatterhornTo(m_SearchInputView, getContext());


        // Disable change animations for swap.
        RecyclerView.ItemAnimator animator = m_ListView.getItemAnimator();
        // Change animations are turned off only when the animator is a SimpleItemAnimator; other
        // animators are left as they are.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Each onCreateView inflates a fresh RecyclerView, so the decoration is added once per
        // view. The dimension is truncated to whole pixels.
        m_ListView.addItemDecoration(
                new GridSpaceItemDecoration((int) getContext().getResources()
                        .getDimension(R.dimen.space_separator_item_carousel)));

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Depends on m_isCustom, which onCreateView sets first. It is true only for custom lists
        // when the profile language is not "en"; createBookList passes it to the adapter.
        m_isLocalized = !ProfileManager.getInstance().getCurrentLanguage().equals("en") && m_isCustom;
        m_HeaderView.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_SearchResultView.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        m_TitleView.setText(m_Title);
        m_SearchInputView.setText(m_SearchInput);

        switch (m_ViewType) {
            case SEE_ALL_BOOKS:
                // The singular or plural string is picked by count, and its first "%d" is replaced
                // by that count. For example, with 3 books the plural string gets "3".
                // replaceFirst takes a regex, but "%d" contains no special characters.
                m_SearchResultView.setText(m_Books.size() == 1 ?
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_ONE_BOOK)
                                .replaceFirst("%d", String.valueOf(m_Books.size())) :
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_MORE_BOOKS)
                                .replaceFirst("%d", String.valueOf(m_Books.size())));
                break;
            case SEARCH_RESULT:
                // Same count rule as above, using the search-result strings instead of the book
                // strings.
                m_SearchResultView.setText(m_Books.size() == 1 ?
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_ONE_RESULT)
                                .replaceFirst("%d", String.valueOf(m_Books.size())) :
                        LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_MORE_RESULTS)
                                .replaceFirst("%d", String.valueOf(m_Books.size())));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must come before setState, because the ENABLED and DISABLED branches iterate
        // m_Adapter.getSource().
        createBookList();
        setState(m_isCustom ? TRASH_MODE.GONE : TRASH_MODE.DISABLED);

        if (m_CurrentTrashMode != TRASH_MODE.GONE) {
            // The tutorial shows only while this per-user flag is false. The flag is set only when
            // the trash button is clicked, so the tutorial comes back on every onStart until then.
            if (!SharedPrefHelper.getBoolean(getContext(), DSHContentHelper.concatenateKeyUserId("key_tutorial_trash"), false)) {
                // Waits for the header's next layout, so the trash button has a frame to anchor
                // the popover to.
                m_HeaderView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(
                            View v, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        String popoverMessage = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_TUTORIAL);
                        m_PopoverView = new PopoverView(getContext(), popoverMessage);
                        m_PopoverView.showPopoverFromRectInViewGroup(
                                (ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView(),
                                PopoverView.getFrameForView(m_TrashButtonView),
                                1, true, 5);
                        // Removes itself after the first call, so the popover shows at most once
                        // per onStart.
                        m_HeaderView.removeOnLayoutChangeListener(this);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fragment listens only between onResume and onPause. The cells keep listening from
        // onCreate to onDestroy.
        ContentManager.addNotificationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses any tutorial popover still open, so it does not outlive the visible fragment.
        if (m_PopoverView != null) m_PopoverView.dissmissPopover(true);

        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters every cell that setupCells registered, pairing with onCreate.
        for (BookCell _cell : m_BooksCells) {
            ContentManager.removeNotificationListener(_cell);
        }
        m_rootView = null;
    }

    /**
     * Create a new  BookCell for all book and store them into an array.
     *
     * @param i_Books Array of Book.
     * @return Array of BookCell.
     */
    private ArrayList<BookCell> setupCells(List<Book> i_Books) {
        ArrayList<BookCell> _list = new ArrayList<>();
        BookCell _newCell;

        // Adding at index i on a list of size i appends, so the cells keep the order of i_Books.
        // An empty list gives no cells.
        for (int i = 0; i < i_Books.size(); ++i) {
            _newCell = new BookCell(i_Books.get(i), true, m_Title);
            ContentManager.addNotificationListener(_newCell);
            _list.add(i, _newCell);
        }

        return _list;
    }

    /**
     * Create the list for all books.
     */
    private void createBookList() {
        // A new adapter is built on every call, on the first onStart and after a 809 notification,
        // but it always wraps the same m_BooksCells.
        m_Adapter = new HBookAdapter(m_BooksCells, CELL_LAYOUT, m_isLocalized);

        // The item size dimension is cast to int, truncating it to whole pixels.
        m_LayoutManager = new DSHGridLayoutManager(getContext(), (int) getContext().getResources().getDimension(R.dimen.item_size_book));
        m_LayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        // Adapter and layout manager are attached on the UI thread because createBookList is also
        // reached from the delayed notification runnable.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_ListView.setAdapter(m_Adapter);
                m_ListView.setLayoutManager(m_LayoutManager);
                m_ListView.invalidate();
            }
        });

        DSHStyleHelper.playFadeIn(getActivity(), m_ListView);
    }

    /**
     * Set the state of the trash mode.
     *
     * @param i_State The current state of the trash mode.
     */
    private void setState(TRASH_MODE i_State) {
        m_CurrentTrashMode = i_State;

        // ENABLED and DISABLED set each cell's delete status and redraw the whole list. GONE only
        // hides the button and icon and leaves the cells alone.
        switch (i_State) {
            case ENABLED:
                m_TrashButtonView.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.SEARCH_VIEW_BUTTON_DONE));
                m_TrashButtonView.setBackgroundResource(R.drawable.button_green);
                m_TrashIcon.setVisibility(View.INVISIBLE);

                for (BookCell cell : m_Adapter.getSource()) {
                    cell.setDeleteStatus(true);
                }

                m_Adapter.notifyDataSetChanged();
                break;
            case DISABLED:
                // The empty text on blue leaves the visible trash icon as the button's only
                // content.
                m_TrashButtonView.setText("");
                m_TrashButtonView.setBackgroundResource(R.drawable.button_blue);
                m_TrashIcon.setVisibility(View.VISIBLE);

                for (BookCell _cell : m_Adapter.getSource()) {
                    _cell.setDeleteStatus(false);
                }

                m_Adapter.notifyDataSetChanged();
                break;
            case GONE:
                m_TrashButtonView.setVisibility(View.INVISIBLE);
                m_TrashIcon.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Refresh the list.
     */
    protected void refresh() {
        // Unlike the base class helper, this posts through getActivity() with no attachment check.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_Adapter != null) {
                    m_Adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Refresh item at position in the list
     */
    protected void refreshItemAt(final int i_Position) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_Adapter != null) {
                    m_Adapter.notifyItemChanged(i_Position);
                }
            }
        });
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // 800 and 804 share one path: with a "book_id" the matching cell is redrawn, and with null
        // data the whole list is. Non-null data without that key does nothing.
        switch (i_NotificationType) {
            case 800:
            case 804:
                if (i_Data != null) {
                    if (i_Data.containsKey("book_id")) {
                        String _id = (String) i_Data.get("book_id");

                        // Linear search by id that redraws only the first match. Its index is
                        // valid as an adapter position because cells follow m_Books order.
                        for (int i = 0; i < m_Books.size(); ++i) {
                            if (m_Books.get(i).getId().equals(_id)) {
                                refreshItemAt(i);

                                break;
                            }
                        }
                    }
                } else {
                    refresh();
                }

                break;
            case 809:
                // Hides the list at once; the rebuild runs 400 ms later, ending with
                // createBookList's fade-in.
                m_ListView.setAlpha(0);

                // Rebuild the list once the fade delay has elapsed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Left within the delay, the fragment has nothing to rebuild.
                        if (!isAdded()) return;
                        // isAdded() guards the delayed rebuild, since the fragment may have been
                        // detached during the 400 ms.
                        createBookList();
                    }
                }, 400L);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Vibrates for every click, so the header and sub-header, which have no case below, only
        // vibrate.
        VibrationManager.vibrate();

        switch (v.getId()) {
            case R.id.gridbooks_button:
                // Marks the trash tutorial as seen for this user, so onStart stops showing it.
                SharedPrefHelper.putBoolean(getContext(), DSHContentHelper.concatenateKeyUserId("key_tutorial_trash"), true);

                // Toggles between ENABLED and DISABLED; in GONE the click changes nothing.
                switch (m_CurrentTrashMode) {
                    case ENABLED:
                        setState(TRASH_MODE.DISABLED);
                        break;
                    case DISABLED:
                        setState(TRASH_MODE.ENABLED);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses which singular and plural count strings onViewCreated uses.
     */
    public enum VIEW_TYPE {
        SEARCH_RESULT, SEE_ALL_BOOKS;
    }

    /**
     * States of the trash button; GONE is used for custom lists.
     */
    private enum TRASH_MODE {
        ENABLED, DISABLED, GONE;
    }
}
