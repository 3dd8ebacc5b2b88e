/*
 * Builds the home screen by placing child fragments (book carousels, banners, a franchise module
 * or an offline notice) into a fixed sequence of container slots, in an order read from
 * FuseManager. onViewCreated picks the online or offline layout, and notifications from
 * ContentManager rebuild the page or scroll to a module. Each build runs in two steps: clearPage
 * commits the removals first, and the new transaction then runs on the main thread after a 200 ms
 * delay. m_BookFragmentsList holds the book fragments of the current page. clearPage empties it,
 * each build refills it, and notify searches it to find a module by id.
 */
package com.obsazo.dsh_64.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.BookCarousel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ContentManager.NotificationListener so that ContentManager can call notify. It is
 * registered in onResume and removed in onPause.
 */
public class MainScreenFragment extends Fragment implements ContentManager.NotificationListener {

    private final String TAG = this.getClass().getName();

    private ViewGroup m_rootView;

    private ScrollView m_ScrollView;

    private BannerFragment m_BannerFragment;
    private BookFragment m_MyBooksFragment;
    private BookFragment m_MightLikeFragment;
    /**
     * This fragment is never placed in a slot itself. It is handed to the franchise fragment and
     * kept in m_BookFragmentsList, so clearPage removes it and notify can find it by module id.
     */
    private BookFragment m_BookSlaveFragment;
    /**
     * Every BookFragment on the current page, including feature and custom carousels, which can be
     * added here only because they are BookFragment subtypes.
     */
    private List<BookFragment> m_BookFragmentsList;
    private FranchiseFragment m_FranchiseFragment;
    /**
     * clearPage sets this to null, so each offline build creates a new OfflineFragment.
     */
    private OfflineFragment m_OfflineFragment;

    /**
     * Container ids in page order: index i is the i-th slot filled, and the array's 19 entries cap
     * how many modules one build can place.
     */
    private int[] m_PlaceholderArray;

    /**
     * Flips at each non-feature carousel and is never reset, so a rebuild carries on the colour
     * alternation from where the last build stopped.
     */
    private boolean m_CustomAlternated = true;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public MainScreenFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_PlaceholderArray =
                new int[] { R.id.fragment_container0,
                        R.id.fragment_container1, R.id.fragment_container2,
                        R.id.fragment_container3, R.id.fragment_container4,
                        R.id.fragment_container5,R.id.fragment_container7,
                        R.id.fragment_container8,R.id.fragment_container9,
                        R.id.fragment_container10,R.id.fragment_container11,
                        R.id.fragment_container12,R.id.fragment_container13,
                        R.id.fragment_container14,R.id.fragment_container15,
                        R.id.fragment_container16,R.id.fragment_container17,
                        R.id.fragment_container18,R.id.fragment_container19
                };

        // Created here, before any view exists, because clearPage iterates it on the first build.
        m_BookFragmentsList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        m_rootView = (ViewGroup)inflater.inflate(R.layout.pageview_home, container, false);
        // Kept so that notification 402 can scroll the page.
        m_ScrollView = (ScrollView) m_rootView.findViewById(R.id.main_content_scrollview);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A static flag, read once when the view is created, chooses between the full page and the
        // offline page.
        if (!ContentManager.OFFLINE_MODE) {
            createContainers();
        }else {
            createOfflineLayout();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ContentManager.addNotificationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_rootView = null;
    }

    /**
     * Online build: clears the page, lazily creates the fragments that are reused across rebuilds,
     * then schedules finishCreateContainers.
     */
    public void createContainers() {
        clearPage();

        if (m_BookSlaveFragment == null) {
            m_BookSlaveFragment = BookFragment.newInstance("characters", "characters", null);
        }
        if (m_MyBooksFragment == null) {
            m_MyBooksFragment = BookFragment.newInstance("my-books", "my-books", RefManager.getInstance().getBookController().GetUserBooks());
        }
        // Placed again, the reused fragment is created again from its arguments: they get the books owned now.
        m_MyBooksFragment.getArguments().putSerializable(BookFragment.KEY_BOOKS, RefManager.getInstance().getBookController().GetUserBooks());
        if (m_MightLikeFragment == null) {
            m_MightLikeFragment = BookFragment.newInstance("might-like", "might-like", new ArrayList<Book>());
        }
        if (m_FranchiseFragment == null) {
            // The franchise module is given the slave book fragment, so the two work as a pair.
            m_FranchiseFragment = FranchiseFragment.newInstance(m_BookSlaveFragment);
        }
        if (m_BannerFragment == null) {
            m_BannerFragment = new BannerFragment();
        }

        // Delay building the page so the removals from clearPage are applied first
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the build if this fragment is no longer added when the delay ends.
                if (isAdded()) {
                    finishCreateContainers();
                }
            }
        }, 200);

    }

    private void finishCreateContainers(){

        // Module names in display order, for example "banners", "my-books" or a carousel id. A
        // null result falls back to showing only my-books.
        List<String> _carouselListOrder = FuseManager.getInstance().getListFrom(FuseManager.PARAMETER.HOME_ORDER.getValue());

        // The three reused fragments are listed even when they are not placed, so the next
        // clearPage removes them.
        m_BookFragmentsList.add(m_BookSlaveFragment);
        m_BookFragmentsList.add(m_MyBooksFragment);
        m_BookFragmentsList.add(m_MightLikeFragment);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Next free slot. It advances only when a fragment is placed, so skipped modules leave no
        // gaps. For the order [banners, missing-carousel, my-books], banners takes slot 0 and
        // my-books takes slot 1.
        int i = 0;

        if (_carouselListOrder == null) {
            _carouselListOrder = new ArrayList<>();
            _carouselListOrder.add("my-books");
        }

        for (String moduleName : _carouselListOrder) {
            // Stops once every slot in m_PlaceholderArray is used, and any further modules are
            // dropped.
            if( i == m_PlaceholderArray.length ) break;

            switch (moduleName) {
                case "my-books":
                    if (!m_MyBooksFragment.isAdded()) {
                        transaction.replace(m_PlaceholderArray[i++], m_MyBooksFragment);
                    } else {
                        Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + moduleName);
                    }
                    break;
                case "might-like":
                    if (!m_MightLikeFragment.isAdded()) {
                        transaction.replace(m_PlaceholderArray[i++], m_MightLikeFragment);
                    } else {
                        Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + moduleName);
                    }
                    break;
                case "characters":
                    // Before the first catalogue sync (first launch) there is no franchise to show or
                    // select; the module comes with the rebuild on 915.
                    if (RefManager.getInstance().getBookController().GetBookFranchises().isEmpty()) break;
                    if (!m_FranchiseFragment.isAdded()) {
                        transaction.replace(m_PlaceholderArray[i++], m_FranchiseFragment);
                    } else {
                        Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + moduleName);
                    }
                    break;
                case "banners":
                    if (!m_BannerFragment.isAdded()) {
                        transaction.replace(m_PlaceholderArray[i++], m_BannerFragment);
                    } else {
                        Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + moduleName);
                    }
                    break;
                case "localized":
                    // Shown only for a non-"en" language. A new fragment is made on every build
                    // and tracked so that clearPage removes it.
                    String language = ProfileManager.getInstance().getCurrentLanguage();
                    if (!language.equals("en")) {
                        BookFragment _bookFragment;
                        _bookFragment = BookFragment.newInstance("localized", "localized",
                                RefManager.getInstance().getBookController().GetLanguageCarouselBooks());
                        transaction.replace(m_PlaceholderArray[i++], _bookFragment);
                        m_BookFragmentsList.add(_bookFragment);
                    }
                    break;
                default:
                    // Any other name is looked up as a carousel, and a name with no carousel only
                    // logs a warning.
                    BookCarousel _carousel = RefManager.getInstance().getBookController().GetBookCarousel(moduleName);
                    if (_carousel != null) {
                        // Feature carousels get BookFeatureFragment. All others get
                        // BookCustomFragment with an alternating background.
                        if (_carousel.getFeature()) {
                            BookFeatureFragment _featureCarousel = BookFeatureFragment.newInstance(moduleName, _carousel.getTitle(),
                                    _carousel, fetchBooksFrom(_carousel.getBooks()));
                            transaction.replace(m_PlaceholderArray[i++], _featureCarousel);
                            m_BookFragmentsList.add(_featureCarousel);
                        } else {
                            String _carouselColorBackground;
                            // The first custom carousel gets #F3EFF0, the second #FFFFFF and the
                            // third #F3EFF0 again.
                            if (m_CustomAlternated) {
                                _carouselColorBackground = "#F3EFF0";
                            } else {
                                _carouselColorBackground = "#FFFFFF";
                            }
                            m_CustomAlternated = !m_CustomAlternated;
                            BookCustomFragment _customCarousel = BookCustomFragment.newInstance(moduleName, _carousel.getTitle(),
                                    _carousel.getTitle(), fetchBooksFrom(_carousel.getBooks()), _carouselColorBackground);
                            transaction.replace(m_PlaceholderArray[i++], _customCarousel);
                            m_BookFragmentsList.add(_customCarousel);
                        }
                    } else {
                        Log.w(TAG, "Carousel " + moduleName + " not found.");
                    }
                    break;
            }
        }
        // This runs from a delayed callback, possibly after the state is saved, and a plain commit
        // would throw IllegalStateException there.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing for a fragment that is not currently added.
     */
    private void removeFragmentIfAdded(Fragment fragment){
        if(fragment.isAdded()){
            FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
            transaction.detach(fragment);
            transaction.commit();
            Log.i(TAG,"MainScreenFragment::removeFragmentIfAdded :: Removed the fragment : "+fragment.getClass().toString());
        }
    }

    /**
     * Offline build, using the same clear-then-delay pattern: my-books goes in slot 0 and the
     * offline notice in slot 1.
     */
    private void createOfflineLayout(){
        clearPage();

        if (m_MyBooksFragment == null) {
            m_MyBooksFragment = BookFragment.newInstance("my-books", "my-books", RefManager.getInstance().getBookController().GetUserBooks());
        }
        // Placed again, the reused fragment is created again from its arguments: they get the books owned now.
        m_MyBooksFragment.getArguments().putSerializable(BookFragment.KEY_BOOKS, RefManager.getInstance().getBookController().GetUserBooks());

        if (m_OfflineFragment == null) {
            m_OfflineFragment = new OfflineFragment();
        }


        // Waits the same 200 ms as the online build, so that clearPage's removals are applied
        // first.
        Handler offlineHandler = new Handler(Looper.getMainLooper());
        offlineHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishCreateOfflineContainers();
            }
        }, 200);

    }

    private void finishCreateOfflineContainers() {

        // Tracked so that the next clearPage removes it.
        m_BookFragmentsList.add(m_MyBooksFragment);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (!m_MyBooksFragment.isAdded()) {
            transaction.replace(m_PlaceholderArray[0], m_MyBooksFragment);
        } else {
            Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + "my-books");
        }

        if (!m_OfflineFragment.isAdded()) {
            transaction.replace(m_PlaceholderArray[1], m_OfflineFragment);
        } else {
            Log.e(TAG, "MainScreenFragment::createContainer :: Fragment was already added: " + "offline");
        }

        transaction.commit();

    }

    /**
     * Removes every tracked child fragment in one transaction. The banner and franchise fragments
     * stay in their fields for reuse, while the offline one is dropped.
     */
    private void clearPage() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(m_BannerFragment != null)transaction.remove(m_BannerFragment);
        if(m_FranchiseFragment != null)transaction.remove(m_FranchiseFragment);
        if(m_OfflineFragment != null){
            transaction.remove(m_OfflineFragment);
            m_OfflineFragment = null;
        }

        for (Fragment _fragment : m_BookFragmentsList) {
            transaction.remove(_fragment);
        }

        // Emptied so the next build can refill it with exactly the fragments it places.
        m_BookFragmentsList.clear();
        // The commit is applied later on the main thread, which is why the builders wait before
        // adding.
        transaction.commit();
    }

    /**
     * Maps each carousel entry by id to the controller's Book, keeping the order and dropping ids
     * the controller does not know. For entries [a, b, c] where b is unknown, the result is [A,
     * C].
     */
    private ArrayList<Book> fetchBooksFrom(ArrayList<Book> i_CarouselBooks) {
        Book b;
        ArrayList<Book> _list = new ArrayList<>();

        for (int i = 0; i < i_CarouselBooks.size(); ++i) {

            b = RefManager.getInstance().getBookController().GetBook(i_CarouselBooks.get(i).getId());
            if (b != null) {
                _list.add(b);
            }
        }
        return _list;
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        // Notifications that carry data and those without data are handled by separate switches.
        if (i_Data != null) {
            switch (i_NotificationType) {
                // Scroll request: the "module" entry names the module whose view should be brought
                // into sight.
                case 402:
                    String _moduleName = (String) i_Data.get("module");
                    for (BookFragment _fragment : m_BookFragmentsList) {
                        if (_fragment.getModuleId().equals(_moduleName)) {
                            final View _fragmentView = _fragment.getView();
                            // A matching fragment without a view is passed over, and the search
                            // goes on to the next one.
                            if (_fragmentView != null) {
                                // Scroll so the bottom of the module's view becomes visible
                                int[] coords = new int[]{0, 0};
                                _fragmentView.getLocationInWindow(coords);
                                // The view's top in the window plus its height gives its bottom,
                                // and adding the current scroll and subtracting the root height
                                // gives the target scroll. For top 900, height 400, scroll 200 and
                                // root height 1000, the target is 500. The result is clamped at 0.
                                int absoluteBottom = Math.max(0,
                                        coords[1] + _fragmentView.getHeight() + m_ScrollView.getScrollY() - m_rootView.getHeight());
                                m_ScrollView.smoothScrollTo(0, absoluteBottom);
                                // Stops at the first matching module that has a view.
                                break;
                            }
                        }
                    } // for end
                    break;
            }
        } else {
            switch (i_NotificationType) {
                // 915 rebuilds the online page and 3001 switches to the offline page. Other types
                // without data are ignored.
                case 915:
                    createContainers();
                    break;
                case 3001:
                    createOfflineLayout();
                    break;
            }
        }

    }
}
