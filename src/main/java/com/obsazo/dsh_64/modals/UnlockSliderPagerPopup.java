/*
 * Shows a full-screen dialog in which the user swipes through a set of books and unlocks, buys or
 * opens the one in the middle with a single button. newInstance packs the book list and starting
 * id into the arguments, onCreate reads them back, onCreateView inflates one of two layouts, and
 * onViewCreated builds the pager adapter and page listener. With more than one book the pager has
 * a virtual count of Integer.MAX_VALUE, and each position is reduced to a book index with
 * DSHContentHelper.mod. m_LastIndex is the shared current position: onAttach sets it, page changes
 * and the arrow buttons move it, updateUI reads it, and configuration changes restore it.
 * ContentManager notifications, received only between onResume and onPause, start syncs and
 * downloads, close the dialog or show errors.
 */
package com.obsazo.dsh_64.modals;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.BookDetailsFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.ShopManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.AutoResizeTextView;
import com.obsazo.dsh_64.widgets.DSHSliderViewPager;
import com.evtetec.AccessLevel;
import com.evtetec.Book;
import com.evtetec.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class UnlockSliderPagerPopup extends DialogFragment implements View.OnClickListener, DSHSliderViewPager.EventListener, BookDetailsFragment.EventListener, ContentManager.NotificationListener {
    /**
     * Static, so it is shared by every instance; the purchase click sets it from the current
     * book's cell and passes it to ShopManager.UnlockBook.
     */
    public static String section;
    private final String TAG = this.getClass().getName();
    private MyPageAdapter m_Adapter;
    /**
     * Virtual pager position last selected, not a book index, except in localized mode where
     * onAttach adds no offset. It drives the selection flags, the arrow visibility and the page
     * restored after a configuration change.
     */
    private int m_LastIndex;
    /**
     * Price in credits of the current book; updateUI sets it only on the branch for books that are
     * not owned, when the user is neither subscriber nor VIP.
     */
    private int m_SelectedItemPrice;
    private DSHSliderViewPager m_Pager;
    private Handler m_Handler;
    private View m_View;
    private View m_BackgroundCloseButton;
    private Button m_CloseButton;
    private Button m_PurchaseButton;
    private TextView m_TextButton;
    private AutoResizeTextView m_TextIcon;
    private ImageView m_TokenImg;
    private RelativeLayout m_PurchaseIconContainer;
    private TextView m_LocalizedLanguage;
    private Button m_LocalizedLeftButton;
    private Button m_LocalizedRightButton;
    private boolean m_isLocalized;
    /**
     * Static scaled placeholder cover, decoded in onCreate and cleared to null in onDismiss.
     */
    public static Bitmap COVER_PLACEHOLDER = null;
    private ArrayList<BookCell> m_Books;
    private String m_SelectedBookId;
    private final int RES_BUTTON_FREE = R.drawable.icon_slider_button_free;
    private final int RES_BUTTON_TOKEN = R.drawable.icon_slider_button_token;
    private final int RES_BUTTON_SUB = R.drawable.icon_slider_button_sub;

    /**
     * The book list and the starting id go into the arguments Bundle so that onCreate can read
     * them back; an id that matches no book starts the slider on the first book.
     */
    public static UnlockSliderPagerPopup newInstance(ArrayList<BookCell> i_Books, String i_SelectedBookId) {
        UnlockSliderPagerPopup _popup = new UnlockSliderPagerPopup();
        Bundle args = new Bundle();
        args.putSerializable("book_cells", i_Books);
        args.putString("selected_id", i_SelectedBookId);
        _popup.setArguments(args);
        return _popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unchecked cast, which relies on newInstance having stored an ArrayList of BookCell under
        // "book_cells".
        m_Books = (ArrayList<BookCell>) getArguments().getSerializable("book_cells");
        m_SelectedBookId = getArguments().getString("selected_id");
        m_Handler = new Handler();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.v(TAG, "width: " + metrics.widthPixels);
        Log.v(TAG, "height: " + metrics.heightPixels);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DSHTheme);
        // Any current language other than "en" selects the localized layout, turns off swiping and
        // uses the arrow buttons instead.
        m_isLocalized = !(ProfileManager.getInstance().getCurrentLanguage().equals("en"));
        COVER_PLACEHOLDER = DSHStyleHelper.scaleCover(BitmapFactory.decodeResource(RefManager.getInstance().getCurrentActivity().getResources(), R.drawable.placeholder_book));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In the pager layout the arrow buttons and the language label may not exist, so those
        // fields are null-checked everywhere they are used.
        if (m_isLocalized) {
            m_View = inflater.inflate(R.layout.popup_unlock_layout_localized, container);
        } else {
            m_View = inflater.inflate(R.layout.popup_unlock_layout_pager, container);
        }
        m_PurchaseButton = (Button) m_View.findViewById(R.id.slider_purchase_button);
        m_CloseButton = (Button) m_View.findViewById(R.id.slider_close_button);
        m_BackgroundCloseButton = m_View.findViewById(R.id.slider_close_button_bg);
        m_Pager = (DSHSliderViewPager) m_View.findViewById(R.id.slider_pager);
        m_TokenImg = (ImageView) m_View.findViewById(R.id.slider_button_icon);
        m_TextIcon = (AutoResizeTextView) m_View.findViewById(R.id.slider_button_icon_text);
        m_TextButton = (TextView) m_View.findViewById(R.id.slider_button_text);
        m_PurchaseIconContainer = (RelativeLayout) m_View.findViewById(R.id.slider_button_icon_container);
        m_LocalizedLeftButton = (Button) m_View.findViewById(R.id.slider_localized_button_left);
        m_LocalizedRightButton = (Button) m_View.findViewById(R.id.slider_localized_button_right);
        m_LocalizedLanguage = (TextView) m_View.findViewById(R.id.slider_localized_text);

        m_TokenImg.setEnabled(false);
        m_TextButton.setEnabled(false);
        m_PurchaseButton.setOnClickListener(this);
        m_CloseButton.setOnClickListener(this);
        if (null != m_LocalizedLeftButton) {
            m_LocalizedLeftButton.setOnClickListener(this);
        }
        if (null != m_LocalizedRightButton) {
            m_LocalizedRightButton.setOnClickListener(this);
        }
        // The pager starts fully transparent; onResume fades it in, and onConfigurationChanged
        // hides it again and fades it back.
        m_Pager.setAlpha(0f);
        return m_View;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_BackgroundCloseButton.setBackgroundColor(Color.parseColor(DSHContentHelper.getPrimaryColor()));
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Two or more books give a virtual count of Integer.MAX_VALUE so the slider can wrap
        // endlessly. One book gives exactly one page, and an empty list gives zero pages.
        m_Adapter = new MyPageAdapter(getChildFragmentManager(), m_Books.size() > 1 ? Integer.MAX_VALUE : m_Books.size());
        if (m_isLocalized) {
            // In localized mode only switchTo, driven by the arrow buttons, changes the page.
            m_Pager.setPagingEnabled(false);
        } else {
            ViewGroup dialogParent = (ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView();
            if (ContentManager.CURRENT_ORIENTATION == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                // Side padding with clipToPadding off lets the neighbouring covers show at the
                // edges. For a decor width of 1200 px this is 300 px per side in landscape and 200
                // px in portrait.
                m_Pager.setPadding(dialogParent.getWidth() /4, 0, dialogParent.getWidth() / 4, 0);
            } else {
                m_Pager.setPadding(dialogParent.getWidth() /6, 0, dialogParent.getWidth() / 6, 0);
            }

            m_Pager.setClipToPadding(false);
            // Keeps three pages on each side of the current one alive, so nearby fragments stay
            // registered while swiping.
            m_Pager.setOffscreenPageLimit(3);
        }
        m_Pager.registerEventListener(this);
        m_Pager.storeAdapter(m_Adapter);
        m_Pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Selection flags are set only on fragments still present in the adapter's
                // registry, because destroyItem removes pages that have scrolled away.
                if (m_Adapter.getRegisteredList().indexOfKey(m_LastIndex) >= 0) {
                    m_Adapter.getRegisteredFragment(m_LastIndex).setSelected(false);
                }
                if (m_Adapter.getRegisteredList().indexOfKey(position) >= 0) {
                    m_Adapter.getRegisteredFragment(position).setSelected(true);
                }
                m_LastIndex = position;
                updateUI();

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        m_TextIcon.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_ICON_FREE));
        // Fully transparent window background, so only the layout's own views are drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Starts the pager fade-in 500 ms after resume and runs it for 500 ms.
        m_Handler.postDelayed(new Runnable() {
            public void run() {
                playFadeIn(m_Pager, 500);
            }
        }, 500);
        // On phones the language label is hidden in landscape and shown in portrait; tablets keep
        // it as laid out.
        if (null != m_LocalizedLanguage && !this.getContext().getResources().getBoolean(R.bool.isTablet)) {
            if (ContentManager.CURRENT_ORIENTATION == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                m_LocalizedLanguage.setVisibility(View.GONE);
            } else {
                m_LocalizedLanguage.setVisibility(View.VISIBLE);
            }
        }
        // Registered here and removed in onPause, so notify runs only while the dialog is in the
        // foreground.
        ContentManager.addNotificationListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.v(TAG, "onDismiss");
        NavigationManager.getInstance().closeDialog();
        // Releases the shared placeholder bitmap; onCreate decodes it again for the next popup.
        COVER_PLACEHOLDER = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hides the pager while it is rebuilt, then fades it in after 400 ms over 300 ms.
        m_Pager.setAlpha(0f);
        super.onConfigurationChanged(newConfig);
        if (!m_isLocalized) {
            ViewGroup dialogParent = (ViewGroup) RefManager.getInstance().getCurrentActivity().getWindow().getDecorView();
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                // These fractions differ from onViewCreated: half the decor width per side in
                // landscape and a tenth in portrait. For a width of 1000 px that is 500 px and 100
                // px.
                m_Pager.setPadding(dialogParent.getWidth() / 2, 0, dialogParent.getWidth() / 2, 0);
            } else {
                m_Pager.setPadding(dialogParent.getWidth() / 10, 0, dialogParent.getWidth() / 10, 0);
            }
        } else {
            if (!this.getContext().getResources().getBoolean(R.bool.isTablet) && null != m_LocalizedLanguage) {
                if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    m_LocalizedLanguage.setVisibility(View.GONE);
                } else {
                    m_LocalizedLanguage.setVisibility(View.VISIBLE);
                }
            }
        }

        // Setting the adapter again and restoring m_LastIndex puts the pager back on the same
        // virtual page after the rotation.
        m_Pager.setAdapter(m_Adapter);
        m_Pager.setCurrentItem(m_LastIndex);
        updateUI();
        m_Handler.postDelayed(new Runnable() {
            public void run() {
                playFadeIn(m_Pager, 300);
            }
        }, 400);
    }


    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();
        // The click feedback vibration fires first, and then the action is dispatched by view id.
        Click(v.getId());
    }


    public void Click(int id) {
        switch (id) {

            case R.id.slider_purchase_button:
                // The section and the book both come from the cell under the current virtual item,
                // so the purchase always targets the visible book.
                section = m_Books.get(DSHContentHelper.mod(m_Pager.getCurrentItem(), m_Books.size())).getSection();
                Book _selectedBook = m_Books.get(DSHContentHelper.mod(m_Pager.getCurrentItem(), m_Books.size())).getBook();
                ShopManager.getInstance().UnlockBook(getContext(), _selectedBook, section);
                break;
            case R.id.slider_close_button:
                dismiss();
                break;
            case R.id.slider_localized_button_left:
                // The arrows step m_LastIndex by one; updateUI hides each arrow at the matching
                // end of the list, so switchTo is never asked to go past it from here.
                switchTo(m_LastIndex - 1);
                break;
            case R.id.slider_localized_button_right:
                switchTo(m_LastIndex + 1);
                break;
            default:
                break;
        }
    }


    /**
     * Keeps weak references to the live page fragments, keyed by virtual position, so the page
     * listener can flag the selected page without holding fragments alive.
     */
    public class MyPageAdapter extends FragmentStatePagerAdapter {
        private SparseArray<WeakReference<BookDetailsFragment>> m_RegisteredFragments = new SparseArray<WeakReference<BookDetailsFragment>>();
        private int m_Size;

        public MyPageAdapter(FragmentManager fm, int i_Size) {
            super(fm);
            m_Size = i_Size;
        }

        @Override
        public int getCount() {
            return m_Size;
        }

        @Override
        public BookDetailsFragment getItem(int position) {
            // Each fragment is built for the book at the reduced index and is marked selected only
            // when its position equals m_LastIndex.
            return BookDetailsFragment.newInstance(position, m_LastIndex == position, m_Books.get(DSHContentHelper.mod(position, m_Books.size())));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment restored from saved state, so the listener
            // and the registration are applied on every call, not only when getItem builds a new
            // one.
            BookDetailsFragment fragment = (BookDetailsFragment) super.instantiateItem(container, position);
            fragment.setListener(UnlockSliderPagerPopup.this);
            WeakReference<BookDetailsFragment> refFragment = new WeakReference<BookDetailsFragment>(fragment);
            m_RegisteredFragments.put(position, refFragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The registration is removed before the superclass runs, and any
            // IllegalStateException from it is logged instead of stopping the page teardown.
            m_RegisteredFragments.remove(position);
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                Log.w(TAG, e.toString());
            }
        }

        public SparseArray<WeakReference<BookDetailsFragment>> getRegisteredList() {
            return m_RegisteredFragments;
        }

        public BookDetailsFragment getRegisteredFragment(int position) {
            // Callers must first check that the key exists, as onPageSelected does; the result is
            // null once the fragment has been collected.
            return m_RegisteredFragments.get(position).get();
        }
    }


    @Override
    public void onDown() {
    }

    @Override
    public void onUp() {
        // Refreshes the button when the finger lifts, so the label matches the page the slider
        // settles on.
        updateUI();
    }

    @Override
    public void onAttach() {
        // Called back by the pager; the starting index is the position of the selected id, or 0
        // when it is not found.
        m_LastIndex = findItemPosition(m_SelectedBookId);
        // With 3 books and the selected book at index 2, the start is 2 + 3 × 1000 = 3002.
        // Localized mode and a single book keep the plain index.
        if (m_isLocalized || 1 >= m_Books.size()) {
        } else {
            // start far into the virtual page range so the slider can scroll both ways
            m_LastIndex = m_LastIndex + m_Books.size() * 1000;

        }
        m_Pager.setCurrentItem(m_LastIndex);
        updateUI();
    }

    public void switchTo(int i_Position) {
        m_Pager.setCurrentItem(i_Position);
    }

    private void updateUI() {
        // Every part of the button state below follows the book at the current virtual item.
        Book _selectedBook = m_Books.get(DSHContentHelper.mod(m_Pager.getCurrentItem(), m_Books.size())).getBook();
        m_PurchaseButton.setBackgroundResource(R.drawable.button_unlock);
        if (null != m_LocalizedLanguage) {
            // Any language ISO other than "en_US" gets the translated-edition text.
            if (!_selectedBook.getLanguageIso().equals("en_US")) {
                m_LocalizedLanguage.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_DETAIL_TRANSLATED_EDITION));
            } else {
                m_LocalizedLanguage.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_DETAIL_ENGLISH_EDITION));
            }
        }
        User _currentUser = RefManager.getInstance().getUserController().GetCurrentUser();
        // The icon and price are shown only when the book is not owned and the user is neither
        // subscriber nor VIP; otherwise the button simply offers reading.
        if (!RefManager.getInstance().getBookController().IsBookOwned(_selectedBook) && !_currentUser.getSubscriber() && !_currentUser.getVip()) { //show images and price
            showButtonImage();
            m_SelectedItemPrice = _selectedBook.getPriceInCredits();
            // Subscriber-only access is checked before the price, so a subscriber-only book shows
            // the subscription label even when its price is 0.
            if (_selectedBook.getAccessLevel() == AccessLevel.SUBSCRIBERONLY) { //The book is subscriber only;
                m_TextButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_SUBSCRIBER_ONLY));
                m_PurchaseButton.setBackgroundResource(R.drawable.button_red_sub);
                m_TokenImg.setImageResource(R.drawable.icon_slider_button_sub);
                m_TextIcon.setVisibility(View.INVISIBLE);
                m_TokenImg.invalidate();
            } else if (m_SelectedItemPrice == 0) { // The book is free
                m_TextButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_FREE));
                m_TokenImg.setImageResource(R.drawable.icon_slider_button_free);
                m_TextIcon.setVisibility(View.VISIBLE);
                m_TokenImg.invalidate();
            } else { // The book costs tokens
                // A price of 1 uses the singular string; any other price replaces the first "%d"
                // in the plural string, so a price of 3 puts "3" in its place.
                m_TextButton.setText(
                        m_SelectedItemPrice == 1 ?
                                LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_PURCHASE_ONE_TOKEN)
                                : LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_PURCHASE_MORE_TOKENS)
                                .replaceFirst("%d", String.valueOf(m_SelectedItemPrice)));
                m_TokenImg.setImageResource(R.drawable.icon_slider_button_token);
                m_TextIcon.setVisibility(View.INVISIBLE);
                m_TokenImg.invalidate();
            }
        } else { // book is owned or user is subscriber/VIP
            hideButtonImage();
            m_TextButton.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.UNLOCK_READ_NOW));
        }
        if (m_LocalizedLeftButton != null && m_LocalizedRightButton != null) {

            // These checks compare m_LastIndex with book indexes, which matches the localized case
            // where no virtual offset is added. With 4 books, index 3 hides the right arrow and
            // index 0 hides the left.
            if (m_LastIndex >= (m_Books.size() - 1)) {
                m_LocalizedRightButton.setVisibility(View.INVISIBLE);
            } else {
                m_LocalizedRightButton.setVisibility(View.VISIBLE);
            }
            if (m_LastIndex <= 0) {
                m_LocalizedLeftButton.setVisibility(View.INVISIBLE);
            } else {
                m_LocalizedLeftButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private void hideButtonImage() {
        m_PurchaseIconContainer.setVisibility(View.GONE);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) m_TextButton.getLayoutParams();
        // With the icon container gone, a weight of 1 lets the text fill the row; showButtonImage
        // shares the row at 0.65 on tablets and 0.7 on phones.
        param.weight = 1;
        m_TextButton.setLayoutParams(param);
    }

    private void showButtonImage() {
        m_PurchaseIconContainer.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) m_TextButton.getLayoutParams();
        param.weight = getResources().getBoolean(R.bool.isTablet) ? 0.65f : 0.7f;
        m_TextButton.setLayoutParams(param);
    }

    /**
     * Linear scan that returns the first book whose id matches, or 0 when none does.
     */
    private int findItemPosition(String i_Id) {
        for (int i = 0; i < m_Books.size(); i++) {
            if (m_Books.get(i).getBook().getId().equals(i_Id)) {
                return i;
            }
        }
        return 0;
    }

    protected void playFadeOut(final View i_View, int i_Duration) {
        final AnimatorSet fadeInAnimator = new AnimatorSet();
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(i_View, "alpha", new float[]{1F, 0F});
        fadeOut.setDuration(i_Duration);
        // The animator is started on the UI thread, so callers may run on other threads.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fadeInAnimator.play(fadeOut);
                fadeInAnimator.start();
            }
        });

    }

    protected void playFadeIn(final View i_View, int i_Duration) {
        final AnimatorSet fadeInAnimator = new AnimatorSet();
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(i_View, "alpha", new float[]{0F, 1F});
        fadeIn.setDuration(i_Duration);

        // The delayed runnables from onResume and onConfigurationChanged can fire after the
        // fragment has left its activity, so the fade is skipped when getActivity is null.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fadeInAnimator.play(fadeIn);
                    fadeInAnimator.start();
                }
            });
        }

    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        Book _purchasedBook;
        switch (i_NotificationType) {
            // A read book triggers a server sync and is queued for download only if it is not
            // already in the queue.
            case 15: // book read
                Log.v(TAG, "NOTIFICATION_BOOK_READ");

                Book _selectedBook = (Book) i_Data.get("book");
                RefManager.getInstance().getBookController().SyncUserBookWithServer();
                // queue the download unless it is already queued
                if (!DownloadManager.getInstance().getQueue().IsBookInDownloadQueue(_selectedBook)) {
                    DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_selectedBook, false);
                }

                break;
            // Once the user books have synced, the loading indicator stops and the popup closes.
            case 910: // user books sync complete
                Log.v(TAG, "NOTIFICATION_SYNC_USER_BOOKS_COMPLETE");
                ModalManager.getInstance().stopLoading();
                this.dismiss();
                break;
            case 12: // book purchased
                _purchasedBook = (Book) i_Data.get("book");
                RefManager.getInstance().getBookController().SyncUserBookWithServer();
                // After a purchase the download is toggled without the queue check used for
                // notification 15.
                DownloadManager.getInstance().getQueue().ToggleDownloadForBook(_purchasedBook, false);
                break;
            case 2000: // error
                // The loading indicator stops first, then an alert shows the error's description
                // and closes when its button is tapped.
                ModalManager.getInstance().stopLoading();
                com.evtetec.Error _error = (com.evtetec.Error) i_Data.get("error");
                AlertManager.getInstance().createEventDialog("An error occurred",
                        _error.getErrorDescription()
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VibrationManager.vibrate();
                        dialog.dismiss();
                    }
                },this.getContext());
                break;
            default:
                break;
        }

    }

    @Override
    public void onTurnPage(int page_num) {
        switchTo(page_num);
    }
}
