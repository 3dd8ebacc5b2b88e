/*
 * Binds BookCell items into a grid of book covers, each showing a thumbnail or placeholder, free,
 * new and badge ribbons, a bookmark mark, an optional language label, a delete button and a
 * download overlay. onBindViewHolder first resets what a recycled holder may still show, then sets
 * the fixed decorations, and finally drawItem paints the download state from the cell's STATE.
 * Taps go to BookCell.handleClick along with the whole list. Cells change outside the adapter:
 * refresh asks them to reload and then rebinds, and clear detaches them from ContentManager
 * notifications.
 */
package com.obsazo.dsh_64.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.LocalizationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.obsazo.dsh_64.util.AutoResizeTextView;

import java.util.ArrayList;

public class HBookAdapter extends RecyclerView.Adapter<HBookAdapter.ViewHolder>{

    /**
     * Kept by reference and handed out by getSource and to handleClick, so changes made through
     * those show up on the next rebind.
     */
    private ArrayList<BookCell> m_Books;
    /**
     * The ribbon drawables and the scaled placeholder are loaded once in the constructor and
     * reused for every row.
     */
    private Drawable            m_FreeRibbon;
    private Drawable            m_NewRibbon;
    private Drawable            m_DisneyDRibbon;
    private Bitmap              m_BookPlaceholder;
    private int                 m_Layout;
    private boolean             m_isLocalized;

    private final int FX_RES1 = R.drawable.book_sparkles1;
    private final int FX_RES2 = R.drawable.book_sparkles2;
    private final int FX_RES3 = R.drawable.book_sparkles3;
    private final int FX_RES4 = R.drawable.book_sparkles4;

    /**
     * Its drawables are loaded through RefManager's current activity, so the adapter must be built
     * while an activity is current.
     */
    public HBookAdapter(ArrayList<BookCell> i_Books, int i_Layout, boolean i_isLocalized) {
        this.m_Books     = i_Books;
        this.m_Layout    = i_Layout;
        this.m_isLocalized = i_isLocalized;
        m_FreeRibbon = ContextCompat.getDrawable(
                                        RefManager.getInstance().getCurrentActivity(),
                                        R.drawable.icon_book_free_tag);

        m_NewRibbon = ContextCompat.getDrawable(
                                        RefManager.getInstance().getCurrentActivity(),
                                        R.drawable.icon_book_new_tag);

        m_DisneyDRibbon = ContextCompat.getDrawable(
                                        RefManager.getInstance().getCurrentActivity(),
                                        R.drawable.icon_book_disney_d);

        // The placeholder is decoded and scaled once here rather than on every bind.
        m_BookPlaceholder = DSHStyleHelper.scaleThumbnail(
                BitmapFactory.decodeResource(RefManager.getInstance().getCurrentActivity().getResources(),
                                                                            R.drawable.placeholder_book));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context     = parent.getContext();
        View contactView   = LayoutInflater.from(context).inflate(R.layout.item_book_grid, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final BookCell _currentItem = m_Books.get(position);
              // One listener per bind, shared by the thumbnail and the delete button, so both pass
              // the same cell to handleClick.
              View.OnClickListener _callback = new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                     VibrationManager.vibrate();

                                                     _currentItem.handleClick(m_Books);
                                                 }
                                             };
        // Reset the background (when item is recycled)
        if (viewHolder.iv_sparkles_placeholder1 != null ) {
            // The null check lets layouts without sparkle views pass; only the first view is
            // tested, and the other three are used whenever it exists.
            viewHolder.iv_sparkles_placeholder1.setBackgroundResource(0);
            viewHolder.iv_sparkles_placeholder2.setBackgroundResource(0);
            viewHolder.iv_sparkles_placeholder3.setBackgroundResource(0);
            viewHolder.iv_sparkles_placeholder4.setBackgroundResource(0);
        }

        // Both start hidden so drawItem works from a known state; states that drawItem does not
        // handle leave them hidden.
        viewHolder.iv_download_icon.setVisibility(View.INVISIBLE);
        viewHolder.rl_download_overlay.setVisibility(View.INVISIBLE);

        Drawable _thumbnail = _currentItem.getThumbnail();
        viewHolder.iv_thumbnail.setOnClickListener(_callback);

        // A null thumbnail means the image is not loaded yet, so the placeholder and a spinner
        // show until a later rebind supplies the real image.
        if(_thumbnail != null) {
            viewHolder.pb_progress_bar.setVisibility(View.INVISIBLE);
            viewHolder.iv_thumbnail.setImageDrawable(_thumbnail);
        } else {
            viewHolder.iv_thumbnail.setImageBitmap(m_BookPlaceholder);
            viewHolder.pb_progress_bar.setVisibility(View.VISIBLE);
        }

        if (m_isLocalized) {
            String _lang = "";

            // More than one localized edition gives the multi-language text; otherwise any
            // language other than en_US gives the translated-edition text; otherwise the
            // English-edition text. For example, a single de_DE book is labelled as a translated
            // edition.
            if (RefManager.getInstance().getBookController().GetLocalizedBooks(_currentItem.getBook()).size() > 1) {
                _lang = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.BOOK_MULTI_LANGUAGE);
            }
            else if (!_currentItem.getBook().getLanguageIso().equals("en_US")) {
                _lang = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.BOOK_TRANSLATED_EDITION);
            } else {
                _lang = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.BOOK_ENGLISH_EDITION);
            }

            viewHolder.tw_localized.setText(_lang);
            viewHolder.tw_localized.setVisibility(View.VISIBLE);

        } else {
            viewHolder.tw_localized.setVisibility(View.INVISIBLE);
        }
        if ( _currentItem.isFree() ) {
            viewHolder.iv_free_ribbon.setImageDrawable(m_FreeRibbon);
            viewHolder.tw_free_label.setVisibility(View.VISIBLE);
            viewHolder.tw_free_label.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.BOOK_FLAG_FREE));
            // Lets the auto-resizing label shrink down to a minimum size of 6 so longer translated
            // words can still fit.
            viewHolder.tw_free_label.setMinTextSize( 6f );
        } else {
            // Resource 0 clears a ribbon image that a recycled holder may still show.
            viewHolder.iv_free_ribbon.setImageResource(0);
            viewHolder.tw_free_label.setVisibility(View.GONE);
        }

        try {
            // Only statuses above 1 show the bookmark, so 0 and 1 hide it. Any exception while
            // reading the status also hides it rather than failing the bind.
            if ( _currentItem.getBookmarkStatus() > 1 ) {
                viewHolder.iv_bookmark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_bookmark.setVisibility(View.INVISIBLE);
            }
        } catch ( Exception _e  ){
            viewHolder.iv_bookmark.setVisibility(View.INVISIBLE);
        }

        if ( _currentItem.isNew() ) {
            viewHolder.iv_new_ribbon.setImageDrawable(m_NewRibbon);
            viewHolder.tw_new_label.setVisibility(View.VISIBLE);
            viewHolder.tw_new_label.setText(LocalizationManager.getInstance().getLocalizedString(LocalizationManager.BOOK_FLAG_NEW));
            viewHolder.tw_new_label.setMinTextSize( 6f );
            // setRotation sets an absolute angle, so binding the same row again does not add to
            // the turn.
            viewHolder.tw_new_label.setRotation(-45);
        } else {
            viewHolder.iv_new_ribbon.setImageResource(0);
            viewHolder.tw_new_label.setVisibility(View.INVISIBLE);
        }

        if ( _currentItem.displayDisneyD() ) {
            viewHolder.iv_disneyd_ribbon.setImageDrawable(m_DisneyDRibbon);
        } else {
            viewHolder.iv_disneyd_ribbon.setImageResource(0);
        }

        // The delete button exists only in some layouts. When present, it shows only for a cell
        // that is both marked for deletion and already downloaded, and otherwise takes no space.
        if ( viewHolder.iv_deletion != null ) {
            viewHolder.iv_deletion.setOnClickListener(_callback);

            if ( _currentItem.getDeleteStatus() && _currentItem.isBookDownloaded() ) {
                viewHolder.iv_deletion.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iv_deletion.setVisibility(View.GONE);
            }
        }

        // Runs last so the state-specific visibility overrides the defaults set above.
        drawItem(viewHolder, _currentItem);
    }

    @Override
    public int getItemCount() {
        return 	m_Books.size();
    }

    public ArrayList<BookCell> getSource() {
        return m_Books;
    }

    public void clear(){
        // Detaches every cell from ContentManager notifications but leaves the list untouched, so
        // the adapter can still show the same cells.
        for ( BookCell _cell : m_Books ){
            ContentManager.removeNotificationListener(_cell);
        }
    }

    public void refresh() {
        // Each cell reloads its own data before a single full rebind.
        for ( BookCell _cell : m_Books ) {
            _cell.refresh();
        }

        notifyDataSetChanged();
    }

    public void refresh(int i_Position) {
        // The index is mapped through DSHContentHelper.mod before the lookup, while
        // notifyItemChanged still receives the raw position.
        m_Books.get(DSHContentHelper.mod(i_Position, m_Books.size())).refresh();
        notifyItemChanged(i_Position);
    }

    /**
     * Sets the download icon, overlay, spinner and sparkles from the cell's STATE. For
     * IS_DOWNLOADING and every later state it changes nothing when getDownloadStatus is false.
     */
    private void drawItem(ViewHolder i_Holder, BookCell i_Cell ) {
        BookCell.STATE _state = i_Cell.getState();

        switch (_state)
        {
            case AVAILABLE:
            case NOT_OWNED:
                i_Holder.iv_download_icon.setVisibility(View.INVISIBLE);
                i_Holder.rl_download_overlay.setVisibility(View.INVISIBLE);
                break;
            case OWNED:
                if(i_Cell.getDownloadStatus()) {
                    // In offline mode the icon view is still made visible, but it shows no image.
                    if (!ContentManager.OFFLINE_MODE) {
                        i_Holder.iv_download_icon.setImageResource(R.drawable.button_book_download_start);
                    } else {
                        i_Holder.iv_download_icon.setImageResource(0);
                    }
                    i_Holder.iv_download_icon.setVisibility(View.VISIBLE);
                    // The tag records which image is showing, so IS_DOWNLOADING swaps to the stop
                    // icon once instead of on every progress update.
                    i_Holder.iv_download_icon.setTag(R.drawable.button_book_download_start);
                    i_Holder.rl_download_overlay.setVisibility(View.VISIBLE);
                    // Full scale covers the whole cover and undoes any shrinking left over from an
                    // earlier download shown in this holder.
                    i_Holder.rl_download_overlay.setScaleY(1);
                } else {
                    i_Holder.rl_download_overlay.setVisibility(View.INVISIBLE);
                    i_Holder.iv_download_icon.setVisibility(View.INVISIBLE);
                }
                break;
            case IS_DOWNLOADING:
                if(i_Cell.getDownloadStatus()) {
                    // A null tag means this holder never went through OWNED, so it also gets the
                    // stop icon.
                    if ( i_Holder.iv_download_icon.getTag() == null ||
                            ((Integer)i_Holder.iv_download_icon.getTag()).intValue() ==
                                R.drawable.button_book_download_start ) {
                        i_Holder.iv_download_icon.setImageResource(R.drawable.button_book_download_stop);
                        i_Holder.iv_download_icon.setTag(R.drawable.button_book_download_stop);
                    }

                    if (i_Holder.iv_download_icon.getVisibility() == View.INVISIBLE) {
                        i_Holder.iv_download_icon.setVisibility(View.VISIBLE);
                    }

                    if (i_Holder.rl_download_overlay.getVisibility() == View.INVISIBLE) {
                        i_Holder.rl_download_overlay.setVisibility(View.VISIBLE);
                    }

                    // The overlay shrinks as progress grows: a progress of 0.25 gives scale 0.75,
                    // and 1 gives 0, scaling about the pivot set in the ViewHolder.
                    i_Holder.rl_download_overlay.setScaleY((float) (1 - i_Cell.getDownloadProgress()));
                }
                break;
            case IS_CANCELING:
            case DOWNLOADED:
                // Canceling and finished downloads show a full overlay with the spinner in place
                // of the icon, until a DECRYPTED state hides them.
                if(i_Cell.getDownloadStatus()) {
                   i_Holder.iv_download_icon.setVisibility(View.INVISIBLE);
                   i_Holder.pb_progress_bar.setVisibility(View.VISIBLE);
                   i_Holder.rl_download_overlay.setVisibility(View.VISIBLE);
                   i_Holder.rl_download_overlay.setScaleY(1);
                }
                break;
            case DECRYPTED:
                if(i_Cell.getDownloadStatus()) {
                    i_Holder.pb_progress_bar.setVisibility(View.INVISIBLE);
                    i_Holder.rl_download_overlay.setVisibility(View.INVISIBLE);
                }
                break;
            // The four frame animations start here, then the cell drops to DECRYPTED so later
            // binds, which clear the sparkle backgrounds first, do not start them again. Without
            // sparkle views the state is left as is.
            case DECRYPTED_READY_FOR_SPARKLES:
                if(i_Cell.getDownloadStatus()) {
                    i_Holder.pb_progress_bar.setVisibility(View.INVISIBLE);
                    i_Holder.rl_download_overlay.setVisibility(View.INVISIBLE);
                    if (i_Holder.iv_sparkles_placeholder1 != null ) {
                        i_Holder.iv_sparkles_placeholder1.setVisibility(View.VISIBLE);
                        i_Holder.iv_sparkles_placeholder2.setVisibility(View.VISIBLE);
                        i_Holder.iv_sparkles_placeholder3.setVisibility(View.VISIBLE);
                        i_Holder.iv_sparkles_placeholder4.setVisibility(View.VISIBLE);

                        i_Holder.iv_sparkles_placeholder1.setBackgroundResource(R.drawable.book_sparkles1);
                        i_Holder.iv_sparkles_placeholder2.setBackgroundResource(R.drawable.book_sparkles2);
                        i_Holder.iv_sparkles_placeholder3.setBackgroundResource(R.drawable.book_sparkles3);
                        i_Holder.iv_sparkles_placeholder4.setBackgroundResource(R.drawable.book_sparkles4);

                        // Each sparkle resource must inflate to an AnimationDrawable, or these
                        // casts throw ClassCastException.
                        AnimationDrawable _animDrawable1 = (AnimationDrawable) i_Holder.iv_sparkles_placeholder1.getBackground();
                        AnimationDrawable _animDrawable2 = (AnimationDrawable) i_Holder.iv_sparkles_placeholder2.getBackground();
                        AnimationDrawable _animDrawable3 = (AnimationDrawable) i_Holder.iv_sparkles_placeholder3.getBackground();
                        AnimationDrawable _animDrawable4 = (AnimationDrawable) i_Holder.iv_sparkles_placeholder4.getBackground();


                        _animDrawable1.start();
                        _animDrawable2.start();
                        _animDrawable3.start();
                        _animDrawable4.start();

                        i_Cell.setState(BookCell.STATE.DECRYPTED);
                    }
                }
                break;
        }
    }

    /**
     * Looks up every child view once per inflated row. Views missing from a layout come back null,
     * and onBindViewHolder checks for that only on the sparkles and the delete button.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public ImageView                iv_thumbnail;
        public ImageView                iv_download_icon;
        public ImageView                iv_free_ribbon;
        public ImageView                iv_new_ribbon;
        public ImageView                iv_disneyd_ribbon;
        public ImageView                iv_bookmark;
        public ImageView                iv_sparkles_placeholder1;
        public ImageView                iv_sparkles_placeholder2;
        public ImageView                iv_sparkles_placeholder3;
        public ImageView                iv_sparkles_placeholder4;
        public ImageView                iv_deletion;
        /**
         * These private fields are still reachable from HBookAdapter because this class is nested
         * in it.
         */
        private AutoResizeTextView      tw_new_label;
        private AutoResizeTextView      tw_free_label;
        private TextView                tw_localized;
        public View                     rl_download_overlay;
        public ProgressBar              pb_progress_bar;

        public ViewHolder(View itemView) {
            super(itemView);

            this.iv_thumbnail     = (ImageView)itemView.findViewById(R.id.book_thumbnail);
            this.iv_download_icon = (ImageView)itemView.findViewById(R.id.book_download_status);
            this.iv_free_ribbon   = (ImageView)itemView.findViewById(R.id.book_tag_free);
            this.iv_new_ribbon     = (ImageView)itemView.findViewById(R.id.book_tag_new);
            this.iv_disneyd_ribbon  = (ImageView)itemView.findViewById(R.id.book_tag_disneyd);
            this.iv_bookmark       = (ImageView)itemView.findViewById(R.id.book_mark);
            this.iv_sparkles_placeholder1 = (ImageView)itemView.findViewById(R.id.book_fx_placeholder1);
            this.iv_sparkles_placeholder2 = (ImageView)itemView.findViewById(R.id.book_fx_placeholder2);
            this.iv_sparkles_placeholder3 = (ImageView)itemView.findViewById(R.id.book_fx_placeholder3);
            this.iv_sparkles_placeholder4 = (ImageView)itemView.findViewById(R.id.book_fx_placeholder4);
            this.iv_deletion      = (ImageView)itemView.findViewById(R.id.book_btn_delete);
            this.tw_new_label      = (AutoResizeTextView) itemView.findViewById(R.id.book_tag_new_label);
            this.tw_free_label     = (AutoResizeTextView) itemView.findViewById(R.id.book_tag_free_label);
            this.tw_localized      = (TextView) itemView.findViewById(R.id.book_localized);
            this.pb_progress_bar   = (ProgressBar)itemView.findViewById(R.id.book_progressBar);
            this.rl_download_overlay = itemView.findViewById(R.id.cb_rl_controls);
            // The pivot Y is taken from the row height when the holder is built and anchors the
            // overlay's vertical scaling in drawItem.
            this.rl_download_overlay.setPivotY(itemView.getHeight());
        }
    }
}
