/*
 * Shows a featured book carousel: the horizontal book list from BookFragment plus a large
 * background image that opens the carousel's behavior when tapped. The carousel, books, module id
 * and section come from the arguments built by newInstance. onViewCreated reuses the parent's list
 * setup and then loads the background. When the book controller already holds background bytes
 * they are decoded at once; otherwise a download starts and the image arrives later through notify
 * with type 401, matched on the carousel id. Decoded backgrounds are always scaled to 800 pixels
 * high before display.
 */
package com.obsazo.dsh_64.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.ProfileManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.widgets.HorizontalSpaceItemDecoration;
import com.evtetec.Book;
import com.evtetec.BookCarousel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends BookFragment, which owns the list, listener registration and most notification handling.
 * This class overrides setupUI so its cells never allow downloads, and adds the background
 * handling.
 */
public class BookFeatureFragment extends BookFragment {

    // Keys for fragment arguments
    public static final String KEY_CAROUSEL = "carousel";

    // UI
    private ImageView m_CarouselBackground;

    // Data
    private BookCarousel m_BookCarousel;

    /**
     * The carousel and book list go into the arguments bundle as Serializable values, so they stay
     * with the fragment across recreation. onCreate reads them back with the same keys.
     */
    public static BookFeatureFragment newInstance(String i_ModuleId, String i_Section, BookCarousel i_Carousel, ArrayList<Book> i_Books) {
        BookFeatureFragment _fragment = new BookFeatureFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MODULE_ID, i_ModuleId);
        args.putString(KEY_SECTION, i_Section);
        args.putSerializable(KEY_CAROUSEL, i_Carousel);
        args.putSerializable(KEY_BOOKS, i_Books);

        _fragment.setArguments(args);

        return _fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate already reads the module id, section and books. This override reads the
        // module id and books again and adds the carousel, whose title becomes m_Title for
        // setupUI.
        super.onCreate(savedInstanceState);

        m_HashBookIdPosition = new HashMap<String, Integer>();

        m_ModuleId = getArguments().getString(KEY_MODULE_ID);
        // The carousel must be present in the arguments: its title is read on the next lines, and
        // the background, clicks and notify all dereference it.
        m_BookCarousel = (BookCarousel) getArguments().getSerializable(KEY_CAROUSEL);
        m_Books = (ArrayList<Book>)getArguments().getSerializable(KEY_BOOKS);

        m_Title = m_BookCarousel.getTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds its own layout instead of calling super.onCreateView, so the parent's info button
        // and see-all wiring never run here. Only the background registers this fragment as a
        // click listener.
        m_rootView = inflater.inflate(R.layout.fragment_carousel_book_feature, container, false);

        // Gather UI elements
        m_TitleView = (TextView) m_rootView.findViewById(R.id.carousel_book_title);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.carousel_book_list);
        m_CarouselBackground = (ImageView)m_rootView.findViewById(R.id.carousel_book_feature_background);
        m_CarouselBackground.setOnClickListener(this);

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

        // Books are shown localized when the current language isn't English
        m_isLocalized = ProfileManager.getInstance().getCurrentLanguage().equals("en") ? false : true;

        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super.onViewCreated runs this class's setupUI, which turns downloads off, before
        // building the cells, so every BookCell is created with downloads disallowed. The
        // background is set only after the list.
        super.onViewCreated(view, savedInstanceState);

        setCarouselBackground();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null drawable means no background has been set yet, for example when the download
        // started in onViewCreated has not been handled. In that case the stored bytes are looked
        // up again, or another download is started.
        if (m_CarouselBackground.getDrawable() == null) {
            setCarouselBackground();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setupUI() {
        setTitle(m_Title, DSHContentHelper.getPrimaryColor());
        TextView tw_SeeAll = (TextView)m_rootView.findViewById(R.id.carousel_book_allbooks);
        // The feature carousel has no see-all link; GONE also removes the link's space from the
        // layout.
        tw_SeeAll.setVisibility(View.GONE);

        // Flag downloads as not authorized
        m_DownloadAllowed = false;
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data){
        // super.notify handles the list notifications and returns without effect for type 401,
        // which only this override handles.
        super.notify(i_NotificationType, i_Data);

        switch(i_NotificationType){
            // Carousel background downloaded
            case 401:
                if(i_Data != null){
                    if(i_Data.containsKey("carousel_id")){
                        final String _id = (String)i_Data.get("carousel_id");
                        // Background notifications for other carousels are ignored; only a
                        // matching carousel id gets its bytes decoded.
                        if(m_BookCarousel.getId().equals(_id)){
                            byte[] _rawData = (byte[])i_Data.get("data");
                            final Bitmap _bmpImg = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
                            // Decoding runs on the calling thread, while setting the drawable is
                            // posted to the UI thread, because views may only be changed there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_CarouselBackground.setImageDrawable(new BitmapDrawable(
                                            RefManager.getInstance().getCurrentActivity().getResources(),
                                            scaleBackground(_bmpImg)
                                    ));
                                }
                            });
                        }
                    }
                }
                break;
            default: break;
        }
    }

    @Override
    public void onClick(View v) {
        VibrationManager.vibrate();
        // super.onClick acts only on the info and see-all ids, which this class never registers as
        // click targets. The background tap is therefore handled by the switch below.
        super.onClick(v);
        switch (v.getId()){
            case R.id.carousel_book_feature_background:
                String _param = m_BookCarousel.getParameter();
                // Video carousels open the high resolution video
                if (m_BookCarousel.getBookCarouselTypeId() == 7)
                    _param = DSHContentHelper.getVideoPathForCarouselIdHiRes(m_BookCarousel.getId());
                // The carousel type id selects the navigation behavior; the third argument is
                // always an empty string here.
                NavigationManager.getInstance().applyBehaviorWithParameter(m_BookCarousel.getBookCarouselTypeId(), _param, "");
            break;
            default: break;
        }
    }

    // PRIVATE
    // Set the carousel background image. Use the stored image if there is one, otherwise start a download
    private void setCarouselBackground(){
        byte[] _rawData = RefManager.getInstance().getBookController().GetBookCarouselBackground(m_BookCarousel);
        if(_rawData != null) {
            Bitmap _bmpImg = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
            m_CarouselBackground.setImageDrawable(new BitmapDrawable(
                    RefManager.getInstance().getCurrentActivity().getResources(),
                    scaleBackground(_bmpImg)
                )
            );
        } else {
            String _url = DSHContentHelper.getBackgroundPathForCarouselIdHiRes(m_BookCarousel.getId());
            // Nothing is displayed on this path; the downloaded image is applied later in notify
            // when type 401 arrives for this carousel id.
            RefManager.getInstance().getBookController().DownloadBookCarouselBackground(m_BookCarousel, _url);
        }
    }

    private Bitmap scaleBackground(Bitmap i_Bitmap){
        // Height is fixed at 800 and width follows the aspect ratio. A 1600x1000 image has a ratio
        // of 1.6 and becomes 1280x800, while a 400x200 image is enlarged to 1600x800. Filtering is
        // off, so pixels are sampled without smoothing.
        int maxHeight = 800;
        float aspectRatio = (float)i_Bitmap.getWidth()/(float)i_Bitmap.getHeight();
        int width = Math.round((float)maxHeight * aspectRatio);
        return Bitmap.createScaledBitmap(i_Bitmap, width, maxHeight, false);
    }
}
