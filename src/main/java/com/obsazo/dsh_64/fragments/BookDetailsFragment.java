/*
 * Shows one book as a card that flips between a cover front and a details rear. newInstance stores
 * the pager index, the selected flag and the BookCell in the arguments, and onCreate reads them
 * back. onCreateView chooses the English or localized layout, and onViewCreated fills the rear and
 * calls refresh to show the cover or a placeholder. Taps on an unselected card only ask the
 * EventListener to turn to it; on the selected card they flip it or open a preview. While resumed,
 * the fragment refreshes when a full-resolution cover for its book arrives.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.modals.UnlockSliderPagerPopup;
import com.obsazo.dsh_64.widgets.FlipAnimation;

import java.util.HashMap;

/**
 * Book Details Fragment
 */
public class BookDetailsFragment extends Fragment
        implements ContentManager.NotificationListener, View.OnClickListener {

    private final String TAG = this.getClass().getName();

    private View m_rootView;
    private BookCell m_BookCell;
    private Button m_PreviewBtn;
    private TextView m_Title;
    private TextView m_PagesText;
    private TextView m_PageCount;
    private ImageView m_Cover;
    private LinearLayout m_FrontLayout;
    private LinearLayout m_RearLayout;
    private LinearLayout m_AudioAvailable;
    private TextView m_Synopsis;
    private TextView m_Lang;
    private ProgressBar m_ProgressBar;

    /**
     * Position of this card in the pager, reported back through onTurnPage.
     */
    private int m_Index;
    /**
     * Decides whether a tap turns to this card or acts on it. The host changes it through
     * setSelected.
     */
    private boolean m_IsSelected;
    private EventListener m_Listener;
    /**
     * Set by refresh only when a cover drawable exists. Until then the preview button does
     * nothing.
     */
    private boolean m_IsReadyToPreview;

    public static BookDetailsFragment newInstance(int i_Index, boolean i_Selected, BookCell i_Cell) {
        BookDetailsFragment _fragment = new BookDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("index", i_Index);
        args.putBoolean("selected", i_Selected);
        args.putSerializable("cell", i_Cell);
        _fragment.setArguments(args);

        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(this.TAG, "onCreate");

        m_Index = getArguments().getInt("index");
        m_IsSelected = getArguments().getBoolean("selected");
        m_BookCell = (BookCell) getArguments().getSerializable("cell");

        Log.v(this.TAG, String.valueOf(m_IsSelected));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the exact string "en" selects item_book_details. Every other language code,
        // including "EN", uses the localized layout.
        m_rootView = inflater.inflate(ProfileManager.getInstance().getCurrentLanguage().
                equals("en") ?
                R.layout.item_book_details : R.layout.item_book_details_localized, container, false);

        m_FrontLayout = m_rootView.findViewById(R.id.book_details_front);
        m_Cover = m_rootView.findViewById(R.id.book_details_cover);

        m_RearLayout = m_rootView.findViewById(R.id.book_details_rear);
        m_Title = m_rootView.findViewById(R.id.book_details_rear_title);
        m_Synopsis = m_rootView.findViewById(R.id.book_details_rear_synopsis);
        m_Lang = m_rootView.findViewById(R.id.book_details_lang);
        m_PageCount = m_rootView.findViewById(R.id.book_details_page_count);
        m_PagesText = m_rootView.findViewById(R.id.book_details_pages);
        m_PreviewBtn = m_rootView.findViewById(R.id.book_details_rear_preview);
        m_AudioAvailable = m_rootView.findViewById(R.id.book_details_audio);
        m_ProgressBar = m_rootView.findViewById(R.id.book_details_progressBar);

        ImageView _flipIcon = m_rootView.findViewById(R.id.book_details_flip);

        // All three views share onClick, which tells them apart by view id.
        m_FrontLayout.setOnClickListener(this);
        m_PreviewBtn.setOnClickListener(this);
        _flipIcon.setOnClickListener(this);

		DSHStyleHelper.applyMatterhornSerifSemiBoldTo(m_Title, getContext());
		DSHStyleHelper.applyMatterhornSerifTo(m_PageCount, getContext());
		DSHStyleHelper.applyMatterhornSerifTo(m_PagesText, getContext());
		DSHStyleHelper.applyMatterhornSerifTo(m_Lang, getContext());
		DSHStyleHelper.applyMatterhornTo(m_Synopsis, getContext());
		DSHStyleHelper.applyMatterhornTo(m_PreviewBtn, getContext());


        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_PreviewBtn.setVisibility(m_BookCell.getBook().getSampleAvailable() ?
                View.VISIBLE : View.GONE);
        m_Title.setText(m_BookCell.getBook().getTitle());
        m_Synopsis.setText(m_BookCell.getBook().getSynopsis());
        // Shows the first two letters of the ISO code in upper case, so "fr-FR" becomes "FR". A
        // code shorter than two characters throws StringIndexOutOfBoundsException.
        m_Lang.setText(m_BookCell.getBook().getLanguageIso().substring(0, 2).toUpperCase());
        m_PageCount.setText(String.valueOf(m_BookCell.getBook().getPageCount()));
        m_PagesText.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.BOOK_DETAIL_PAGES));
        m_PreviewBtn.setText(LocalizationManager.getInstance().
                getLocalizedString(LocalizationManager.BOOK_DETAIL_PREVIEW));
        m_AudioAvailable.setVisibility(m_BookCell.getBook().getAudioAvailable() ?
                View.VISIBLE : View.GONE);
        // Unlike the layout choice, this check lowercases the language first, so "EN" also hides
        // the badge.
        m_Lang.setVisibility(!ProfileManager.getInstance().getCurrentLanguage().
                toLowerCase().contentEquals("en") ?
                View.VISIBLE : View.GONE);

        refresh();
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

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
        switch (i_NotificationType) {
            // Book cover download complete.
            case 1:
                // Only full-resolution cover events for this card's own book trigger a refresh.
                // The data must contain a non-null "lowRes" Boolean, or the unboxing throws.
                if (!(Boolean) i_Data.get("lowRes")) {
                    if (i_Data.get("book_id").equals(m_BookCell.getBook().getId())) {
                        refresh();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();

        // On an unselected card, any of the three views turns the pager to m_Index. setListener
        // must have been called first.
        if (!m_IsSelected) {
            m_Listener.onTurnPage(m_Index);
        } else {
            switch (v.getId()) {
                case R.id.book_details_front:
                case R.id.book_details_flip:
                    flipCard();
                    break;

                case R.id.book_details_rear_preview:
                    // The preview opens only after refresh has found a cover.
                    if (m_IsReadyToPreview) {
                        NavigationManager.getInstance().openPreview(m_BookCell.getBook());
                    }
                    break;
            }
        }
    }

    /**
     * Deselecting a card that shows its rear flips it back, so cards that leave the centre return
     * to the front.
     */
    public void setSelected(boolean i_State) {
        m_IsSelected = i_State;

        if (!m_IsSelected) {
            flipCardIfNeeded();
        }
    }

    public void setListener(EventListener i_Listener) {
        m_Listener = i_Listener;
    }

    private void flipCard() {
        FlipAnimation flipAnimation;

        // An INVISIBLE front means the rear is showing, so the two layouts are passed in swapped
        // order to flip back to the front.
        if (m_FrontLayout.getVisibility() == View.INVISIBLE) {
            flipAnimation = new FlipAnimation(m_RearLayout, m_FrontLayout);
        } else {
            flipAnimation = new FlipAnimation(m_FrontLayout, m_RearLayout);
        }

        // The animation runs on the shared root view rather than on either face.
        m_rootView.findViewById(R.id.book_details_root).startAnimation(flipAnimation);
    }
    private void flipCardIfNeeded() {
        // Does nothing while the front is visible.
        if (m_FrontLayout.getVisibility() == View.INVISIBLE) {
            flipCard();
        }
    }

    private void refresh() {
        // Posted to the UI thread because notify can call this from another thread. getActivity()
        // is null once the fragment is detached.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Drawable _cover = m_BookCell.getCover();
                if (_cover != null) {
                    m_IsReadyToPreview = true;
                    m_ProgressBar.setVisibility(View.GONE);
                    m_Cover.setImageDrawable(_cover);
                } else {
                    m_IsReadyToPreview = false;
                    m_ProgressBar.setVisibility(View.VISIBLE);
                    // The spinner and the shared placeholder bitmap stay visible until a later
                    // cover notification calls refresh again.
                    m_Cover.setImageBitmap(UnlockSliderPagerPopup.COVER_PLACEHOLDER);
                }
            }
        });
    }

    /**
     * Implemented by the host to move the pager to a card that was tapped while not selected.
     */
    public interface EventListener {
        void onTurnPage(int i_Index);
    }
}
