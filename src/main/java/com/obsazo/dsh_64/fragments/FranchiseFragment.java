/*
 * Shows a horizontally scrolling row of franchise cells whose adapter positions repeat the cell
 * list, with a book row fragment below it that lists the books of the selected franchise.
 * Selection happens in three ways: a default pick on resume, a snap to the item nearest the center
 * when scrolling stops, or a tap. Each path records the absolute and relative indices, marks the
 * cell SELECTED, swaps the background image, enlarges the view to 1.6 and plays a sparkle effect.
 * While a scroll runs, the inner scaler keeps resizing visible views by their distance from the
 * center. Franchise icons and backgrounds arrive through content notifications, and a background
 * download is used when the data lacks them.
 */
package com.obsazo.dsh_64.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.adapters.HFranchiseAdapter;
import com.obsazo.dsh_64.cells.FranchiseCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.AudioManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.FuseManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.widgets.CustomScrollListener;
import com.evtetec.BookFranchise;
import com.evtetec.BookFranchiseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FranchiseFragment extends FragmentHorizontalList implements ContentManager.NotificationListener, CustomScrollListener.ScrollEventListener, HFranchiseAdapter.IEventListener  {

    public FranchiseFragment() { }

    private ViewScaler m_ViewScaler;
    private BookFranchise m_CurrentFranchise;
    /**
     * The franchise chosen by selectDefaultFranchise; onInstantiate waits for the view with this
     * id to be bound before it animates it.
     */
    private BookFranchise m_MiddleFranchise;
    protected ImageView m_Background;
    private List<FranchiseCell> m_FranchiseCellsArray;
    private BookFragment m_BookCarousel;
    private boolean m_isFranchiseSelected;
    /**
     * Index into m_FranchiseCellsArray; it is -1 until a franchise has been selected, which makes
     * onResume pick the default.
     */
    private int m_SelectedAbsoluteFranchiseIndex;
    /**
     * Adapter position of the selected item, which can lie far past the cell count; the absolute
     * index is this value modulo the cell count.
     */
    private int m_SelectedRelativeFranchiseIndex;
    private LinearLayoutManager m_LayoutManager;
    private ImageView m_CarouselFX;
    private AnimationDrawable m_FXAnimationDrawable;
    /**
     * Guards onInstantiate so the centering animation for the default item runs once; onPause
     * clears it so the animation runs again after resume.
     */
    private boolean m_InitDone;
    private String m_DefaultFranchiseId;

    public static FranchiseFragment newInstance(BookFragment i_BookFragment) {
        FranchiseFragment _fragment = new FranchiseFragment() ;
        Bundle args = new Bundle() ;
        // The book row is held in a field, not the arguments: a fragment is no state to write out.
        _fragment.m_BookCarousel = i_BookFragment;
        _fragment.setArguments(args);
        return _fragment ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ModuleId = "characters";
        // Restored from a saved state, the book row is the child fragment restored in its slot.
        if (m_BookCarousel == null) m_BookCarousel = (BookFragment) getChildFragmentManager().findFragmentById(R.id.carousel_franchise_slave_slot);
        m_isFranchiseSelected = false;
        m_InitDone = false;
        m_SelectedAbsoluteFranchiseIndex = -1;
        m_SelectedRelativeFranchiseIndex = -1;
        m_ViewScaler = new ViewScaler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.fragment_carousel_franchise, container, false) ;
        m_Title=LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CHARACTERS_TITLE);
        m_ListView = (RecyclerView) m_rootView.findViewById(R.id.carousel_franchise_list);
        m_TitleView = (TextView) m_rootView.findViewById(R.id.carousel_franchise_title);
        m_Background = (ImageView) m_rootView.findViewById(R.id.carousel_franchise_img);
        m_CarouselFX = (ImageView) m_rootView.findViewById(R.id.carousel_franchise_fx);
        m_CarouselFX.setBackgroundResource(R.drawable.char_sparkles);
        m_FXAnimationDrawable = (AnimationDrawable) m_CarouselFX.getBackground();

        // The scroll start and end callbacks drive the scaler and the snap-to-center selection.
        m_ListView.addOnScrollListener(new CustomScrollListener(this));
        RecyclerView.ItemAnimator animator = m_ListView.getItemAnimator();
        // Change animations are turned off so that refreshing an item rebinds it in place without
        // the animator's change effect.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        return m_rootView ;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(m_Title, DSHContentHelper.getPrimaryColor());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The book row is put into its slot on each view creation, so the setDataSource calls made
        // during selection act on the attached child.
        transaction.replace(R.id.carousel_franchise_slave_slot, m_BookCarousel);
        transaction.commit();

        // When the fragment instance outlives its view, the existing cells are reused and only a
        // new adapter and layout manager are attached; otherwise the cells are built from the
        // controller.
        if (m_FranchiseCellsArray != null){
            m_Adapter = new HFranchiseAdapter(m_FranchiseCellsArray, this, getActivity());
            m_ListView.setAdapter(m_Adapter);

            m_LayoutManager = new LinearLayoutManager(getActivity());
            m_LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            m_ListView.setLayoutManager(m_LayoutManager);
        } else {
            setDataSource();
        }

        // Read here, before onResume, so that selectDefaultFranchise can match it on the first
        // resume.
        m_DefaultFranchiseId = FuseManager.getInstance().getStringFrom(FuseManager.PARAMETER.DEFAULT_FRANCHISE.getValue());
    }

    @Override
    public void onResume() {
        super.onResume() ;
        ContentManager.addNotificationListener(this);

        // This runs only when nothing is selected yet; after a pause the previous selection stays
        // and is re-centered below.
        if (m_SelectedAbsoluteFranchiseIndex == -1)
            selectDefaultFranchise();

        // Waits for the layout pass before sizing the scaler and centering the selected item.
        m_ListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int _listWidth = m_ListView.getWidth();
                // The scaler takes its item width from the first item that is completely visible.
                int _itemWidth = m_LayoutManager.findViewByPosition(m_LayoutManager.findFirstCompletelyVisibleItemPosition()).getWidth();
                m_ViewScaler.setSizes(_listWidth, _itemWidth);
                centerCurrentItem();

                // Removing the listener makes this run once per resume instead of on every later
                // layout pass.
                m_ListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause() ;

        // Lets onInstantiate replay the centering and enlarge animation for the middle item when
        // the list rebinds after resume.
        m_InitDone = false;
        ContentManager.removeNotificationListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The scaler sizes are updated after a short delay so the layout can settle after the configuration change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            int _itemWidth = m_LayoutManager.findViewByPosition(m_LayoutManager.findFirstCompletelyVisibleItemPosition()).getWidth();
            m_ViewScaler.setSizes(m_ListView.getWidth(), _itemWidth);
            }
        }, 200);

        // Centering uses the current view widths straight away, while the scaler sizes wait for
        // the delayed runnable.
        centerCurrentItem();
    }

    @Override
    public void notify(int notificationType, HashMap<String, Object> data){
        // Icon data is handled only once the cells exist and the map carries both the franchise
        // and its data; any other notification, including one missing these keys, goes to the
        // second switch.
        if(m_FranchiseCellsArray != null && data != null && data.containsKey("franchise_data") && data.containsKey("franchise")){
            BookFranchise _receivedFranchise = (BookFranchise) data.get("franchise");
            BookFranchiseData _receivedData = (BookFranchiseData) data.get("franchise_data");

            switch (notificationType){
                case 100:
                    // No break on purpose. Fall through is intended
                case 101:
                    // With both icon and background present, the cell and background are filled at
                    // once; otherwise the assets are fetched in a DownloadTask, passed as
                    // franchise, icon URL and background URL in the order doInBackground reads
                    // them.
                    if (_receivedData != null && _receivedData.getIcon() != null && _receivedData.getCharacterBackground() != null){
                        fillCell(_receivedFranchise, _receivedData);
                    }
                    else {
                        String _iconUrl = "https://public-static.content.example/franchises/" + _receivedFranchise.getId() + "/assets/character_icon-xhdpi.png";
                        String _backgroundUrl = "https://public-static.content.example/franchises/" + _receivedFranchise.getId() + "/assets/character_background-ipad-xhdpi.jpg";
                        DownloadTask _task = new DownloadTask();
                        _task.execute(_receivedFranchise, _iconUrl, _backgroundUrl);
                    }
                    break;
            }
        } else {
            switch (notificationType){
                case 808:
                    // No break on purpose. Fall through is intended
                case 812:
                    // Types 808 and 812 redraw the selected item and reset the title using the
                    // localized string and the primary color.
                    refreshItemAt(m_SelectedRelativeFranchiseIndex);

                    setTitle(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.MODULE_CHARACTERS_TITLE), DSHContentHelper.getPrimaryColor()) ;
                    break;
            }
        }
    }

    @Override
    public void onScrollStart(){
        // Starts the 25 ms scaling loop; onScrollEnd stops it.
        m_ViewScaler.enableWatching();

        // The flag makes this run once per scroll: the book row is cleared and the old cell
        // unselected without a forced scale-down, because the scaler now drives the view sizes.
        if (m_isFranchiseSelected){
            m_BookCarousel.clearDataSource();
            unSelectedItem(false);
            m_isFranchiseSelected = false;
        }
    }

    @Override
    public void onScrollEnd(){
        m_ViewScaler.disableWatching();

        int _firstPos = m_LayoutManager.findFirstVisibleItemPosition();
        int _lastPos = m_LayoutManager.findLastVisibleItemPosition();
        // Integer division picks the center of the visible range. For positions 10 to 14 the
        // middle is 10 + 4 / 2 = 12. For 10 to 13 it is 10 + 3 / 2 = 11, and because an even
        // number of items is visible, whoSoloMid then chooses between 11 and 12.
        int _midPos =  _firstPos + (int) Math.round((_lastPos - _firstPos) / 2);

        if ((_lastPos - _firstPos) % 2 == 1) // Check to see if one of the two items is in the middle
            _midPos = m_ViewScaler.whoSoloMid(_midPos, _midPos+1);

        View _selectingView = m_LayoutManager.findViewByPosition(_midPos);

        m_CurrentFranchise = ((HFranchiseAdapter)m_Adapter).getItem(_midPos).getFranchise();
        // The relative position maps back to a cell by modulo: with 5 cells, position 50002
        // selects cell 50002 % 5 = 2.
        m_SelectedAbsoluteFranchiseIndex = _midPos % m_FranchiseCellsArray.size();
        m_SelectedRelativeFranchiseIndex = _midPos;
        m_FranchiseCellsArray.get(m_SelectedAbsoluteFranchiseIndex).setState(FranchiseCell.STATE.SELECTED);

        // The offset puts the item's center 40 pixels left of the list center: a 1080 wide list
        // and a 300 wide item give 540 - 150 - 40 = 350.
        m_LayoutManager.scrollToPositionWithOffset(_midPos, m_ListView.getWidth()/2 - _selectingView.getWidth()/2 - 40);

        _selectingView.animate().scaleX(1.6f).scaleY(1.6f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Only play FX for selecting views when the scroll has snapped.
                refreshItemAt(m_SelectedRelativeFranchiseIndex);
                playFX();
            }
        }).start();

        // Scales every other visible item back down to 1.
        for(int i=_firstPos; i < _lastPos + 1; i++){
            if(i != _midPos){
                m_LayoutManager.findViewByPosition(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
            }
        }

        // The background and book row follow the snapped franchise, and the flag lets the next
        // scroll start undo this selection.
        setBackground(m_CurrentFranchise, RefManager.getInstance().getBookController().GetBookFranchiseData(m_CurrentFranchise));
        loadBookCarouselFor(m_CurrentFranchise.getId());
        m_isFranchiseSelected = true;
    }

    // Moving from one selected item to another
    @Override
    public void onItemClick(View view, int position) {
        // Protection against multiple ItemClick calls on the same thing.
        if (position == m_SelectedRelativeFranchiseIndex)
            return;

        // Unselecting must come first because it reads m_SelectedAbsoluteFranchiseIndex, which
        // selectItem then overwrites with the tapped item.
        unSelectedItem(true);
        selectItem(m_ListView.getLayoutManager().findViewByPosition(position), position);
    }

    // Called when onBindViewHolder is called in the adapter for a view
    @Override
    public void onInstantiate(View view, String id) {
        // This is called for every instantiation so we have to check to make sure this the middle item that is registering.
        // These vars also insure that this does not get run again.
        if (!m_InitDone && m_MiddleFranchise != null && id.equals(m_MiddleFranchise.getId())){
            m_InitDone = true;

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final View _selectingView = view;
            // Centering here uses the display width instead of the list width, with the same 40
            // pixel shift as the other centering calls.
            m_LayoutManager.scrollToPositionWithOffset(m_SelectedRelativeFranchiseIndex, metrics.widthPixels / 2 - view.getWidth() / 2 - 40);

            _selectingView.animate().scaleX(1.6f).scaleY(1.6f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    refreshItemAt(m_SelectedRelativeFranchiseIndex);
                    playFX();
                }
            }).start();
        }
    }

    public void selectDefaultFranchise(){
        // Falls back to the middle cell, such as index 3 of 7, when no cell has the default id;
        // this includes a null id, since equals then returns false.
        int _position = m_FranchiseCellsArray.size() / 2;

        for (int i=0; i<m_FranchiseCellsArray.size(); i++){
            BookFranchise _franchise = m_FranchiseCellsArray.get(i).getFranchise();

            if (_franchise.getId().equals(m_DefaultFranchiseId)){
                _position = i;
                break;
            }
        }
        m_SelectedAbsoluteFranchiseIndex = _position;
        // Adding ten thousand times the cell count puts the selection far from position 0, leaving
        // room to scroll left; with 5 cells and index 2 this gives 50002.
        m_SelectedRelativeFranchiseIndex = m_SelectedAbsoluteFranchiseIndex + (m_FranchiseCellsArray.size() * 10000);
        // This is used to center up on the selected item. Will need to be addressed if cell size changes.
        m_ListView.scrollToPosition(m_SelectedRelativeFranchiseIndex - (int)Math.floor(getResources().getDisplayMetrics().widthPixels / 300 / 2));

        m_MiddleFranchise = m_FranchiseCellsArray.get(m_SelectedAbsoluteFranchiseIndex).getFranchise();

        m_CurrentFranchise = m_MiddleFranchise;
        loadBookCarouselFor(m_MiddleFranchise.getId());
        setBackground(m_MiddleFranchise, RefManager.getInstance().getBookController().GetBookFranchiseData(m_MiddleFranchise));
        m_FranchiseCellsArray.get(m_SelectedAbsoluteFranchiseIndex).setState(FranchiseCell.STATE.SELECTED);
        m_isFranchiseSelected = true;
    }

    private void setDataSource() {
        // Builds one cell per franchise from the controller. The icon is filled now when the
        // controller already has data, and otherwise an asynchronous fetch is only requested.
        m_FranchiseCellsArray = new ArrayList<>();

        Context _currentContext = getActivity();
        ArrayList<BookFranchise> _franchiseList = RefManager.getInstance().getBookController().GetBookFranchises();

        for (int i=0; i<_franchiseList.size(); i++) {
            FranchiseCell _cell = new FranchiseCell(_franchiseList.get(i));

            BookFranchiseData _data = RefManager.getInstance().getBookController().GetBookFranchiseData(_franchiseList.get(i));
            if (_data != null){
                fillCell(_cell, _data);
            } else {
                RefManager.getInstance().getBookController().GetBookFranchiseDataAsync(_franchiseList.get(i));
            }

            m_FranchiseCellsArray.add(_cell);
        }
        m_Adapter = new HFranchiseAdapter(m_FranchiseCellsArray, this, getActivity());
        m_ListView.setAdapter(m_Adapter);

        m_LayoutManager = new LinearLayoutManager(_currentContext);
        m_LayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        m_ListView.setLayoutManager(m_LayoutManager);
    }

    /**
     * Decodes the icon bytes into a drawable for a cell being built; the bytes must be non-null
     * because their length is read.
     */
    private void fillCell(FranchiseCell i_Cell, BookFranchiseData i_Data){
        byte[] _rawData = i_Data.getIcon();
        Bitmap _rawIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
        i_Cell.setIconData(new BitmapDrawable(getActivity().getResources(), _rawIcon));
    }

    /**
     * Finds the cell with the franchise's id, sets its icon and redraws it if it is on screen.
     * When the cell belongs to the current franchise, the background is also updated on the UI
     * thread. Only the first matching cell is updated.
     */
    private void fillCell(BookFranchise i_Franchise, final BookFranchiseData i_Data) {
        String _id = i_Franchise.getId();

        for (int i=0; i<m_FranchiseCellsArray.size(); i++){
            final FranchiseCell _cell = m_FranchiseCellsArray.get(i);
            if (_cell.getFranchise().getId().matches(_id)) {
                byte[] _rawData = i_Data.getIcon();
                Bitmap _rawIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
                _cell.setIconData(new BitmapDrawable(getActivity().getResources(), _rawIcon));
                refreshCell(_cell, i);

                if (_id.equals(m_CurrentFranchise.getId())){
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            setBackground(m_CurrentFranchise, i_Data);
                        }
                    });
                }
                break;
            }
        }
    }

    private void setBackground(BookFranchise i_Franchise, BookFranchiseData i_Data){
        // Missing data triggers an asynchronous fetch and leaves the current background as it is;
        // a later notification carrying the data can set it through fillCell.
        if (i_Data == null)  {
            RefManager.getInstance().getBookController().GetBookFranchiseDataAsync(i_Franchise);
            return;
        }

        byte[] _rawData = i_Data.getCharacterBackground();

        if (_rawData != null) {
            // Decoding happens on the calling thread, and only the view update is posted to the UI
            // thread.
            final Bitmap _bmp = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Background.setBackground(new BitmapDrawable(getActivity().getResources(), _bmp));
                    m_Background.invalidate();
                    playFadeIn(m_Background);
                }
            });
        }
    }

    private void loadBookCarouselFor(String i_FranchiseId){
        // The franchise is looked up again by id, and its books are handed to the book row.
        BookFranchise _franchise = RefManager.getInstance().getBookController().GetBookFranchise(i_FranchiseId);
        RefManager.getInstance().getBookController().GetBooksForBookFranchise(_franchise);
        m_BookCarousel.setDataSource(RefManager.getInstance().getBookController().GetBooksForBookFranchise(_franchise));
    }

    /**
     * Records the indices and the SELECTED state, swaps the background and scrolls the view to
     * center. It then enlarges the view; after 200 ms it refreshes the view and plays the effect.
     * The books load last.
     */
    private void selectItem(View i_View, final int i_Position){
        FranchiseCell _selectedFranchise = ((HFranchiseAdapter)m_Adapter).getItem(i_Position);
        m_CurrentFranchise = _selectedFranchise.getFranchise();
        m_SelectedAbsoluteFranchiseIndex = i_Position % m_FranchiseCellsArray.size();
        m_SelectedRelativeFranchiseIndex = i_Position;
        m_FranchiseCellsArray.get(m_SelectedAbsoluteFranchiseIndex).setState(FranchiseCell.STATE.SELECTED);

        setBackground(m_CurrentFranchise, RefManager.getInstance().getBookController().GetBookFranchiseData(m_CurrentFranchise));

        m_LayoutManager.scrollToPositionWithOffset(i_Position, m_ListView.getWidth() / 2 - i_View.getWidth() / 2 - 40);

        i_View.animate().scaleX(1.6f).scaleY(1.6f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                refreshItemAt(i_Position);
                playFX();
            }
        }).start();

        loadBookCarouselFor(m_CurrentFranchise.getId());
    }

    private void unSelectedItem(boolean i_ForceScaleDown){
        // Fades the background out and returns the previously selected cell to NOT_SELECTED; it
        // must run while m_SelectedAbsoluteFranchiseIndex still points at the old cell.
        m_FranchiseCellsArray.get(m_SelectedAbsoluteFranchiseIndex).setState(FranchiseCell.STATE.NOT_SELECTED);
        playFadeOut(m_Background);

        int _firstPos = m_LayoutManager.findFirstVisibleItemPosition();
        int _lastPos = m_LayoutManager.findLastVisibleItemPosition();

        // A forced scale-down animates each visible item back to normal size before refreshing it.
        if (i_ForceScaleDown){
            for(int i=_firstPos; i < _lastPos + 1; i++){
                final int index = i;
                m_LayoutManager.findViewByPosition(i).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        refreshItemAt(index);
                    }
                }).start();
            }
        } else {
            // Without forcing, visible items are refreshed at once and keep whatever scale they
            // have, which the running scaler then adjusts.
            for(int i=_firstPos; i < _lastPos + 1; i++){
                refreshItemAt(i);
            }
        }
    }

    private void playFX(){
        m_CarouselFX.setVisibility(View.VISIBLE);
        // Stopping before starting restarts the frame animation from its first frame if it was
        // already running.
        m_FXAnimationDrawable.stop();
        m_FXAnimationDrawable.start();
        AudioManager.getInstance().playSFX(getContext(), R.raw.sfx_dsc_ui_avatarchange);
    }

    // Re-centers the list on the selected item, e.g. after rotation
    private void centerCurrentItem(){
        // re-center on middle
        View _view = m_LayoutManager.findViewByPosition(m_SelectedRelativeFranchiseIndex);
        // When the selected view is laid out, its own width sets the offset; otherwise the width
        // of the middle visible view is used, but the scroll still targets the selected relative
        // index.
        if (_view != null){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            m_LayoutManager.scrollToPositionWithOffset(m_SelectedRelativeFranchiseIndex, metrics.widthPixels / 2 - _view.getWidth() / 2 - 40);
        }
        else {
            int _firstPos = m_LayoutManager.findFirstVisibleItemPosition();
            int _lastPos = m_LayoutManager.findLastVisibleItemPosition();
            int _midPos =  _firstPos + (int) Math.round((_lastPos - _firstPos) / 2);

            _view = m_LayoutManager.findViewByPosition(_midPos);
            // Nothing is laid out yet, so there is no width from which to compute the offset.
            if (_view == null)
                return;

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            m_LayoutManager.scrollToPositionWithOffset(m_SelectedRelativeFranchiseIndex, metrics.widthPixels / 2 - _view.getWidth() / 2 - 40);
        }
    }

    private void refreshCell(FranchiseCell i_Cell, int i_AbsolutePosition){
        int _firstPos = m_LayoutManager.findFirstVisibleItemPosition();
        int _lastPos = m_LayoutManager.findLastVisibleItemPosition();

        // Visible adapter positions are reduced to cell indices through DSHContentHelper.mod with
        // the cell count, and a cell outside that range is skipped without searching.
        int _absoluteFirst = DSHContentHelper.mod(_firstPos, m_FranchiseCellsArray.size());
        int _absoluteLast = DSHContentHelper.mod(_lastPos, m_FranchiseCellsArray.size());

        if (_absoluteFirst > i_AbsolutePosition || i_AbsolutePosition > _absoluteLast)
        return;

        // The first visible position showing the same franchise id is redrawn; any other copies of
        // that cell in view stay as they are.
        for(int i=_firstPos; i < _lastPos + 1; i++){
            BookFranchise _visibleFranchise = ((HFranchiseAdapter) m_Adapter).getItem(i).getFranchise();
            if (i_Cell.getFranchise().getId().equals(_visibleFranchise.getId())) {
                refreshItemAt(i);
                return;
            }
        }
    }

    // Runs a repeating task that scales the visible views by their distance from the center.
    private class ViewScaler {
        public ViewScaler(){ }

        public final String TAG = getClass().getName();
        /**
         * Stored in density-independent units; in this code it serves only, together with
         * m_MiddleScreenX, as a nonzero check before scaling.
         */
        private int m_ViewSize;
        private int m_MiddleScreenX;

        /**
         * The finally block reschedules the runnable every 25 ms even if scaleViews throws, so the
         * loop runs until disableWatching removes it.
         */
        Runnable mStatusChecker = new Runnable() {
            @Override
            public void run() {
            try {
                scaleViews();
            } finally {
                m_Handler.postDelayed(mStatusChecker, 25);
            }
            }
        };
        private Handler m_Handler = new Handler();

        public void scaleViews(){
            // Stays idle until setSizes has given nonzero values.
            if (m_MiddleScreenX == 0 || m_ViewSize == 0)
                return;

            int _firstPos = 0;
            int _lastPos = 0;
            // If m_LayoutManager is not set yet, the caught exception leaves both bounds at 0 and
            // only position 0 is handled.
            try{
                _firstPos = m_LayoutManager.findFirstVisibleItemPosition();
                _lastPos = m_LayoutManager.findLastVisibleItemPosition();
            } catch (NullPointerException e){
                // Do nothing
            }

            for(int i=_firstPos; i < _lastPos + 1; i++){
                handleView(i, m_MiddleScreenX);
            }
        }

        public void setSizes(int i_ParentWidth, int i_ViewSize){
            double _density = getActivity().getResources().getDisplayMetrics().density;

            m_ViewSize = (int) (i_ViewSize / _density);
            // Half the list width, which is compared against on-screen x positions; a 1080 wide
            // list gives 540.
            m_MiddleScreenX = i_ParentWidth / 2; // Middle of the list
        }

        public int whoSoloMid(int i_First, int i_Second){
            int[] coords = new int[]{0,0};
            float _firstDelta, _secondDelta;

            View v1 = m_LayoutManager.findViewByPosition(i_First);
            View v2 = m_LayoutManager.findViewByPosition(i_Second);

            // If either view is missing, the other one wins without any measuring.
            if (v1 == null)
                return i_Second;

            if (v2 == null)
                return i_First;

            // Get the x value on the screen of the first view
            v1.getLocationOnScreen(coords);
            int _firstX = (int)coords[0]+ v1.getWidth() / 2;

            // Get the x value on the screen of the second view
            _firstDelta = Math.abs(m_MiddleScreenX - _firstX);
            v2.getLocationOnScreen(coords);
            int _secondX = (int)coords[0]+ v1.getWidth() / 2;
            _secondDelta = Math.abs(m_MiddleScreenX - _secondX);

            // On a tie the second view wins.
            return (_firstDelta < _secondDelta) ? i_First : i_Second;
        }

        public void enableWatching () {
            // Runs one pass now; the runnable then keeps posting itself.
            mStatusChecker.run();
        }

        public void disableWatching () {
            m_Handler.removeCallbacks(mStatusChecker);
        }

        private void handleView(int i_Index, int i_Center){
            // need to get the current view based on index
            View _view = m_LayoutManager.findViewByPosition(i_Index);
            float _delta, _percent;

            if (_view != null){
                int[] coords = new int[]{0,0};
                _view.getLocationOnScreen(coords);
                // The view's center on screen plus a fixed 75 pixel shift.
                int _viewX = (int)coords[0]+ _view.getWidth() / 2 + 75;

                _delta = Math.abs(i_Center - _viewX); // The spread from the center
                // A view whose shifted center sits at the list center gets 1, and the value falls
                // linearly to 0 at 1.25 view widths away. For a 200 wide view 100 pixels off
                // center, this is 1 - 100 / 250 = 0.6.
                _percent = 1 - (_delta / (_view.getWidth() * 1.25f));
                scaleView(_view, _percent);
            }
        }

        private void scaleView(final View i_View, float percent){
            if(percent < 0) {
                percent = 0;
            }

            // Percent is clamped to the range 0 to 1, which maps the scale from 1 to 1.65; the 0.6
            // above gives 1 + 0.65 * 0.6 = 1.39.
            final float _scale = 1 + .65f * (percent > 1 ? 1 : percent);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The scale is applied on the UI thread through a 1 ms animation, so it takes
                    // effect almost at once.
                    i_View.animate().scaleX(_scale).scaleY(_scale).setDuration(1).start();
                }
            });
        }
    }

    private class DownloadTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            BookFranchise _bookFranchise = (BookFranchise)params[0];
            String _iconUrl = (String)params[1];
            String _backgroundUrl = (String)params[2];

            RefManager.getInstance().getBookController().DownloadBookFranchiseData(_bookFranchise, _iconUrl, _backgroundUrl);

            return null;
        }
    }
}
