/*
 * Shows one horizontal carousel of books whose header, colors and download rule depend on the
 * module id: my books, might like, characters, localized or any other id. onCreate reads the
 * arguments from newInstance, and onCreateView wires the title, info and see-all controls.
 * onViewCreated runs setupUI before setupCells and fillList, so the download flag is set before
 * any cell is built. While resumed, the fragment listens for ContentManager notifications that
 * load the might-like books, reload the user's books, restyle the header, or refresh a single cell
 * found by book id. Each BookCell is a listener too, and setupCells unregisters the previous set
 * every time the list is rebuilt.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HBookAdapter;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.PopoverView;
import com.obsazo.dsh_64.widgets.HorizontalSpaceItemDecoration;
import com.evtetec.Book;
import com.evtetec.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookFragment extends FragmentHorizontalList implements ContentManager.NotificationListener, Serializable, View.OnClickListener {
    // Logging
    public final String TAG = getClass().getName();

    // Keys for fragment arguments
    public static final String KEY_MODULE_ID = "module_id";
    public static final String KEY_SECTION = "section";
    public static final String KEY_BOOKS = "books";

    // Well-known module names
    public static final String MODULE_NAME_MY_BOOKS = "my-books";
    public static final String MODULE_NAME_MIGHT_LIKE = "might-like";
    public static final String MODULE_NAME_CHARACTERS = "characters";
    public static final String MODULE_NAME_LOCALIZED = "localized";

    // Layout
    protected int CELL_LAYOUT = R.layout.item_book_grid;

    // Data
    protected ArrayList<Book> m_Books;
    /**
     * Maps each book id to its index in the current cell list. Every setupCells call rebuilds it,
     * and notify uses it to refresh one cell. When ids are duplicated, the last index wins.
     */
    protected HashMap<String, Integer> m_HashBookIdPosition;
    /**
     * Each BookCell copies this flag when it is constructed, so a change made by setupUI only
     * reaches cells built afterwards. In this class only the my-books module sets it to true.
     */
    protected boolean m_DownloadAllowed = false;
    private String m_Section;
    protected boolean m_isLocalized = false;

    // State Variables
    private boolean m_isDelayedInit = false;
    /**
     * The cells currently registered as ContentManager listeners, kept so the next setupCells call
     * can unregister them.
     */
    private ArrayList<BookCell> m_RegisteredCells = new ArrayList<BookCell>();

    public static BookFragment newInstance(String i_ModuleId, String i_Section, ArrayList<Book> i_Books) {
        BookFragment _fragment = new BookFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MODULE_ID, i_ModuleId);
        args.putString(KEY_SECTION, i_Section);
        args.putSerializable(KEY_BOOKS, i_Books);

        _fragment.setArguments(args);

        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_HashBookIdPosition = new HashMap<String, Integer>();
        // getArguments() is dereferenced without a check, so the fragment must be created through
        // newInstance, or a subclass's equivalent, with the arguments set.
        m_ModuleId = getArguments().getString(KEY_MODULE_ID);
        m_Books = (ArrayList<Book>) getArguments().getSerializable(KEY_BOOKS);
        m_Section = getArguments().getString(KEY_SECTION);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_carousel_book, container, false);

        // Gather UI elements
        m_TitleView = (TextView) m_rootView.findViewById(R.id.carousel_book_title);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.carousel_book_list);
        // The info button and the see-all label both route to onClick on this fragment, which
        // tells them apart by view id.
        Button _infoButton = (Button) m_rootView.findViewById(R.id.carousel_info_button);
        _infoButton.setOnClickListener(this);
        TextView tw_SeeAll = (TextView)m_rootView.findViewById(R.id.carousel_book_allbooks);
        String seeAllText = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CAROUSEL_SEE_ALL);
        tw_SeeAll.setText(seeAllText);
        tw_SeeAll.setOnClickListener(this);
        DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tw_SeeAll, getContext());

        // Disable change animations on the list items
        RecyclerView.ItemAnimator animator = m_ListView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Add spacing between book cells and before the first one
        m_ListView.addItemDecoration(new HorizontalSpaceItemDecoration(
                (int) getContext().getResources().getDimension(R.dimen.space_separator_item_carousel),
                (int) getContext().getResources().getDimension(R.dimen.space_start_item_carousel)));

        // Hide the progress bar
        setProgressBarVisibility(View.INVISIBLE);

        // Localized display is off for English and always off for the my-books module. fillList
        // reads this flag when it builds the adapter, which onViewCreated does after this method
        // returns.
        m_isLocalized = (ProfileManager.getInstance().getCurrentLanguage().equals("en") || m_ModuleId.equals(MODULE_NAME_MY_BOOKS)) ? false : true;
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // UI Setup
        setupUI();

        // Set the list of cells and display them
        if (m_Books != null) {
            // setupUI has already run at this point, so each cell gets the download flag for this
            // module.
            ArrayList<BookCell> _bookCells = setupCells(m_Books);
            fillList(_bookCells);

            // An empty list shows the progress bar. For the might-like module, onResume then
            // requests books, and notify type 400 hides the bar again. When m_Books is null
            // nothing is built and the bar stays hidden.
            if (_bookCells.size() == 0) {
                setProgressBarVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Register as a content notification listener
        ContentManager.addNotificationListener(this);

        // Finishes a fillList call that ran before the view existed: the stored adapter is
        // attached now with a horizontal layout and faded in.
        if (m_isDelayedInit) {
            m_isDelayedInit = false;

            LinearLayoutManager _layoutManager = new LinearLayoutManager(getActivity());
            _layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            m_ListView.setAdapter(m_Adapter);
            m_ListView.setLayoutManager(_layoutManager);
            m_ListView.invalidate();
            playFadeIn(m_ListView);
        }

        // The might-like module requests its books each time it resumes with no books. notify
        // handles type 400 for this module by hiding the progress bar and filling the list.
        if ((m_Books == null || m_Books.size() == 0) && m_ModuleId.equals(MODULE_NAME_MIGHT_LIKE)) {
            RefManager.getInstance().getBookController().GetBooksYouMightLike();
        }
    }

    @Override
    public void onPause() {
        // Listening stops on pause, so this fragment does not see notifications sent while it is
        // paused; the cells keep their own registrations.
        super.onPause();

        // Unregister as a content notification listener
        ContentManager.removeNotificationListener(this);
    }

    public void setProgressBarVisibility(int i_Visibility) {
        // Looks the bar up in m_rootView on every call, so it must not be called before
        // onCreateView has set the root.
        ProgressBar _progressBar = (ProgressBar) m_rootView.findViewById(R.id.carousel_book_progressBar);
        _progressBar.setVisibility(i_Visibility);
    }

    /**
     * Overwrites the module id that setupUI, notify and onResume compare against the module names.
     */
    public void setId(String i_Id) {
        m_ModuleId = i_Id;
    }

    public void setDataSource(ArrayList<Book> i_Source) {
        // Replace the data source and rebuild the list
        m_Books = i_Source;
        // Rebuilds the cells and the id map, then creates a new adapter. If the RecyclerView does
        // not exist yet, fillList defers attaching it to onResume.
        fillList(setupCells(i_Source));
        playFadeIn(m_ListView);
    }

    public void clearDataSource() {
        if (m_ListView != null) {
            // The fade runs only when the view exists. The adapter is cleared and m_Books dropped
            // either way, so a might-like carousel requests its books again on its next onResume.
            playFadeOut(m_ListView);
        }
        ((HBookAdapter) m_Adapter).clear();
        m_Books = null;
    }

    // Set up and return book cells
    protected ArrayList<BookCell> setupCells(List<Book> i_Books) {
        ArrayList<BookCell> _list = new ArrayList<BookCell>();
        // A fresh map replaces the old one, so ids from the previous list no longer resolve to
        // positions.
        m_HashBookIdPosition = new HashMap<String, Integer>();

        // Unregistering first keeps replaced cells from receiving notifications after they leave
        // the list.
        for (BookCell _oldCell : m_RegisteredCells) {
            ContentManager.removeNotificationListener(_oldCell);
        }

        for (int i = 0; i < i_Books.size(); i++) {
            BookCell _newCell = new BookCell(i_Books.get(i), m_DownloadAllowed, m_Section);
            // Each cell registers for notifications itself; the previous cells are unregistered
            // above when the cells are rebuilt.
            ContentManager.addNotificationListener(_newCell);
            _list.add(i, _newCell);
            // For books [A, B, C] the map holds A→0, B→1 and C→2, which match the adapter
            // positions.
            m_HashBookIdPosition.put(i_Books.get(i).getId(), i);
        }

        m_RegisteredCells = _list;
        return _list;
    }

    // Set the adapter and its layout. If a view doesn't exist, we set this to be done after the view
    // is created
    protected void fillList(ArrayList<BookCell> i_BookCells) {

        // Always set the adapter
        m_Adapter = new HBookAdapter(i_BookCells, CELL_LAYOUT, m_isLocalized);
        // A new adapter is created on every call, even when the view is missing, so a delayed
        // attach in onResume always uses the latest cells.
        final LinearLayoutManager _layoutManager = new LinearLayoutManager(getActivity());
        _layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        if (m_ListView == null){
            m_isDelayedInit = true;
        } else {
            // The task does no background work. Its onPostExecute runs on the main thread, so the
            // adapter and layout manager are attached there even when fillList is called from
            // notify.
            final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onPostExecute(String token) {
                    m_ListView.setAdapter(m_Adapter);
                    m_ListView.setLayoutManager(_layoutManager);
                    m_ListView.invalidate();
                    m_Adapter.notifyDataSetChanged();
                }
            };
            task.execute();
        }
    }

    // Sets up the UI for this class (e.g. text and background colors)
    // This is separate from setupCells and fillList, because these may
    // have to come later (e.g. once data has been downloaded or generated),
    // if the data source isn't present.
    protected void setupUI(){
        // Does nothing before the view exists. Module ids not matched below keep their current
        // title, colors and download flag.
        if(m_rootView != null){
            TextView tw_SeeAll = (TextView)m_rootView.findViewById(R.id.carousel_book_allbooks);
            Button btn_info = (Button)m_rootView.findViewById(R.id.carousel_info_button);
            FrameLayout fl_background = (FrameLayout)m_rootView.findViewById(R.id.carousel_book_background);

            switch (m_ModuleId){
                case MODULE_NAME_MY_BOOKS:
                    // The title depends on the user: someone who is neither a subscriber nor VIP
                    // gets the my-books title, and anyone else gets the my-library title. With no
                    // current user the title is left unchanged.
                    User _user = RefManager.getInstance().getUserController().GetCurrentUser();
                    if (_user != null) {
                        if (!_user.getSubscriber() && !_user.getVip()) {
                            m_Title = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_BOOKS_TITLE);
                        } else {
                            m_Title = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_TITLE);
                        }
                        setTitle(m_Title, "#FFFFFFFF");
                    }
                    tw_SeeAll.setTextColor(Color.parseColor("#FFFFFFFF"));
                    tw_SeeAll.setVisibility(View.VISIBLE);
                    btn_info.setVisibility(View.VISIBLE);
                    fl_background.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                    // Takes effect only for cells built after this call; cells that already exist
                    // keep the value they copied.
                    m_DownloadAllowed = true;
                    break;
                case MODULE_NAME_MIGHT_LIKE:
                    m_Title =  LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CAROUSEL_MIGHT_LIKE);
                    setTitle(m_Title, DSHContentHelper.getPrimaryColor());
                    tw_SeeAll.setVisibility(View.INVISIBLE);
                    fl_background.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    m_DownloadAllowed = false;
                    break;
                case MODULE_NAME_CHARACTERS:
                    // The characters carousel shows neither a title nor a see-all link and
                    // disallows downloads.
                    m_Title = "";
                    hideTitle();
                    tw_SeeAll.setVisibility(View.GONE);
                    fl_background.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    m_DownloadAllowed = false;
                    break;
                case MODULE_NAME_LOCALIZED:
                    m_Title =  LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CAROUSEL_LOCALIZED);
                    setTitle(m_Title, DSHContentHelper.getPrimaryColor());
                    tw_SeeAll.setTextColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
                    tw_SeeAll.setVisibility(View.VISIBLE);
                    fl_background.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                    m_DownloadAllowed = false;
                    break;
                default:
                    break;
            }
        }
    }

    // ContentManager.NotificationListener method
    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Types are handled by number. 400 fills the might-like list; 805 and 910 reload the
        // my-books list; 808, 812, 901 and 918 re-run setupUI. 800 for any module, and 804 for my
        // books only, fall through to the cell refresh after the switch. Every other type is
        // ignored.
        switch (i_NotificationType) {
            case 400:
                if(m_ModuleId.equals(MODULE_NAME_MIGHT_LIKE)) {
                    // The list is read before posting, and the posted task checks isAdded so that
                    // a detached fragment does not touch its views.
                    final ArrayList<Book> _mightLikeList = (ArrayList<Book>) i_Data.get("books");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The carousel may be gone (e.g. the offline home) by the time this runs.
                            if (!isAdded()) return;
                            setProgressBarVisibility(View.INVISIBLE);
                            setDataSource(_mightLikeList);
                        }
                    });
                }
                return;
            case 800:
                break;
            case 804:
                if(m_ModuleId.equals(MODULE_NAME_MY_BOOKS)) {
                    break;
                }
                return;
            case 805:
            case 910:
                if(m_ModuleId.equals(MODULE_NAME_MY_BOOKS)) {
                    // Rebuilds the my-books list from the controller's current user books. When a
                    // book is supplied, ToggleDownloadForBook is called for it with false.
                    m_Books = RefManager.getInstance().getBookController().GetUserBooks();
                    fillList(setupCells(m_Books));

                    if(i_Data != null && i_Data.containsKey("book")){
                        Book _newBook = (Book)i_Data.get("book");
                        DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_newBook, false);
                        return;
                    }
                }
                return;
            case 808:
            case 812:
            case 901:
            case 918:
                // Posted to the UI thread and skipped once the fragment is detached, because
                // setupUI changes views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        setupUI();
                    }
                });
                return;

            default:
                return;
        }

        // Refresh a single book cell, or the whole list when no book is given
        if (i_Data != null) {
            // A book id that is not in the current list is ignored; otherwise only its cell is
            // refreshed, so a book at index 2 gives refreshItemAt(2). Data without a book id
            // causes no refresh.
            if (i_Data.containsKey("book_id")) {
                String _id = (String) i_Data.get("book_id");
                if (m_HashBookIdPosition.containsKey(_id)) {
                    refreshItemAt(m_HashBookIdPosition.get(_id));
                }
            }
        } else {
            // With no data at all, the whole adapter is refreshed and the header is restyled on
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if(m_Adapter != null) {
                        ((HBookAdapter) m_Adapter).refresh();
                    }
                    setupUI();
                }
            });
        }

    }

    // View.OnClickListener methods
    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();
        switch (v.getId()){
            case R.id.carousel_info_button:
                String _toolTipText = "";
                // With no current user, the popover shows empty text.
                User _user = RefManager.getInstance().getUserController().GetCurrentUser();
                if (_user != null) {
                    if (!_user.getSubscriber() && !_user.getVip()) {
                        _toolTipText = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_BOOKS_INFO);
                    } else {
                        _toolTipText =  LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_MY_LIBRARY_INFO);
                    }
                }
                PopoverView popoverView = new PopoverView(getContext(), _toolTipText);
                ViewGroup _rootView = (ViewGroup)RefManager.getInstance().getCurrentActivity().getWindow().getDecorView();
                popoverView.showPopoverFromRectInViewGroup(_rootView, PopoverView.getFrameForView(v), 3, true, 3);
                break;
            case R.id.carousel_book_allbooks:
                HashMap<String, Object> _params = new HashMap<>();
                _params.put("title", m_Title);
                _params.put("type", GridBooksFragment.VIEW_TYPE.SEE_ALL_BOOKS);
                _params.put("books", m_Books);

                // Opens a grid of all of this carousel's books under the same title, passing
                // m_Books as it is.
                NavigationManager.getInstance().goTo(GridBooksFragment.newInstance(GridBooksFragment.VIEW_TYPE.SEE_ALL_BOOKS, m_Title, "", m_Books));
                break;
            default: break;
        }
    }
}
