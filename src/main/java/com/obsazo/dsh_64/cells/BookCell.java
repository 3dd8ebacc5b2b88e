/*
 * Holds the per-book display state: the Book, its section module, selection, download and delete
 * flags, a lifecycle STATE and download progress. defineState derives the initial state from the
 * book controller: owned, downloaded and queued. notify then moves the state through the download
 * lifecycle and re-broadcasts each change with just the book_id. handleClick chooses an action
 * from the current state: download, cancel, open the slider, delete, or open the reader.
 * Thumbnails and covers are read from the controller's cache, and each cell requests a missing
 * image once.
 */
package com.obsazo.dsh_64.cells;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.ConnectionManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.DMOManager;
import com.obsazo.dsh_64.managers.DownloadManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.NavigationManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Book;
import com.evtetec.BookProfile;
import com.evtetec.User;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BookCell implements ContentManager.NotificationListener, Serializable
{
    private final String TAG = getClass().getName();
    /**
     * Only the first ten characters of the release date are parsed, so any time part after the
     * date is dropped.
     */
    private final String DATE_FORMAT = "yyyy-MM-dd";
    private Book m_Book;
    private Drawable m_ThumbnailDrawable;
    /**
     * Updated only by progress notifications; it is not reset when the state changes.
     */
    private float m_DownloadProgress;
    private STATE m_State;
    private boolean m_IsDownloadAvailable;
    private boolean m_IsDeleteAvailable;
    /**
     * Once set, this cell never requests the thumbnail again, so a second getThumbnail call while
     * the image is missing just returns null.
     */
    private boolean m_IsDownloadingThumb;
    private boolean m_IsDownloadingCover;
    private boolean m_IsSelected;
    private String m_sectionModule;

    public BookCell(Book i_Book, boolean isAvailable, String sectionModule)
    {
        m_Book = i_Book;
        m_DownloadProgress = 0.0f;
        m_IsDownloadAvailable = isAvailable;
        m_IsDeleteAvailable = false;
        m_IsDownloadingThumb = false;
        m_IsDownloadingCover = false;
        m_IsSelected = false;
        m_sectionModule = sectionModule;

        // The state must be set here because handleClick switches on it; refresh re-derives it the
        // same way.
        defineState();
    }

    public void refresh()
    {
        defineState();
    }

    public Book getBook()
    {
        return m_Book;
    }


    /**
     * Returns null while the image is not cached, so callers must handle null and ask again after
     * the download's notification. The first miss also queues a download of the thumbnail variant
     * (flag true).
     */
    public Drawable getThumbnail()
    {
        BitmapDrawable _drawable;
        byte[] _rawImage = RefManager.getInstance().getBookController().GetBookCover(m_Book, true);


        if(_rawImage == null)
        {
            if(!m_IsDownloadingThumb)
            {
                m_IsDownloadingThumb = true;
                String _urlToken = "https://public-static.disneystorycentral.com/books/"+m_Book.getId()+"/assets/thumbnail-xhdpi.jpg";
                RefManager.getInstance().getBookController().DownloadBookCover(m_Book, _urlToken, true);

            }
            _drawable = null;
        }
        else
        {
            Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length);

            _drawable = new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), DSHStyleHelper.scaleThumbnail(_bmpIcon));
        }
        return _drawable;
    }

    /**
     * Same flow as getThumbnail, but with flag false for the full cover and scaled with
     * scaleCover.
     */
    public Drawable getCover()
    {
        BitmapDrawable _drawable;
        byte[] _rawImage = RefManager.getInstance().getBookController().GetBookCover(m_Book, false);

        if(_rawImage == null)
        {
            if(!m_IsDownloadingCover)
            {
                m_IsDownloadingCover = true;
                String _urlToken = "https://public-static.disneystorycentral.com/books/"+m_Book.getId()+"/assets/cover.jpg";
                RefManager.getInstance().getBookController().DownloadBookCover(m_Book, _urlToken, false);

            }
            _drawable = null;
        }
        else
        {
            Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length);


            _drawable = new BitmapDrawable(RefManager.getInstance().getCurrentActivity().getResources(), DSHStyleHelper.scaleCover(_bmpIcon));

        }
        return _drawable;
    }

    public void setDownloadStatus(boolean i_State)
    {
        m_IsDownloadAvailable = i_State;
    }
    public void setDeleteStatus(boolean i_State)
    {
        m_IsDeleteAvailable = i_State;
    }
    public boolean getDeleteStatus()
    {
        return m_IsDeleteAvailable;
    }

    public boolean getDownloadStatus()
    {
        return m_IsDownloadAvailable;
    }
    public float getDownloadProgress()
    {
        return m_DownloadProgress;
    }

    public boolean isBookDownloaded()
    {
        return RefManager.getInstance().getBookController().IsBookDownloaded(m_Book);
    }

    public void setSelected(boolean i_State)
    {
        m_IsSelected = i_State;
    }

    public boolean isSelected()
    {
        return m_IsSelected;
    }

    /**
     * A book counts as free only when its price in credits is 0 and the user doesn't own it yet.
     */
    public boolean isFree()
    {
        if(m_Book.getPriceInCredits() != 0) return false;
        if(RefManager.getInstance().getBookController().IsBookOwned(m_Book)) return false;
        return true;
    }

    //new if books is released less than 2 weeks ago
    public boolean isNew()
    {
        //can't be new if already owned and on my-books module
        if(RefManager.getInstance().getBookController().IsBookOwned(m_Book) && "my-books".equals(m_sectionModule)) return false;

        // The threshold keeps the current time of day, while the parsed release date is at
        // midnight, so a book released exactly 14 days ago is not new. One released 10 days ago
        // is.
        Calendar _releaseData = Calendar.getInstance();

        //today - 2 weeks, to compare with book release date
        Calendar _threshold = Calendar.getInstance();

        //only the date part of the release date is used
        if(m_Book.getReleaseDate().length() < DATE_FORMAT.length()) return false;
        // SimpleDateFormat uses the default locale and time zone; parse errors are logged and the
        // method returns false.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String _releaseString = m_Book.getReleaseDate().substring(0, DATE_FORMAT.length());

        //check if (book release date) is older than threshold
        _threshold.add(Calendar.DAY_OF_MONTH, -14);
        try
        {
            _releaseData.setTime(sdf.parse(_releaseString));
            return _releaseData.after(_threshold);
        } catch (Exception e){ Log.w(TAG, e.toString());}

        return false;
    }

    /**
     * Reading progress is shown only in the my-books and characters sections; any other section,
     * or a missing profile, gives 0.
     */
    public int getBookmarkStatus()
    {
        int status =  0;

        if("my-books".equals(m_sectionModule) || "characters".equals(m_sectionModule))
        {
            BookProfile profile = RefManager.getInstance().getBookController().GetBookProfile(this.m_Book.getId());

            if(profile!= null)
            {
                status = profile.getProgression();
            }
        }
        return status;
    }

    /**
     * True only when the current user is a subscriber or VIP and the book is purchased; with no
     * current user it is false.
     */
    public boolean displayDisneyD()
    {
        boolean isSubscriber = false;
        boolean isVIP = false;
        User _currentUser = RefManager.getInstance().getUserController().GetCurrentUser();
        if(_currentUser != null)
        {
            isSubscriber = _currentUser.getSubscriber();
            isVIP = _currentUser.getVip();
        }

        return ((isSubscriber || isVIP) && RefManager.getInstance().getBookController().IsBookPurchased(m_Book));
    }

    public void handleClick(ArrayList<BookCell> list)
    {
        // OWNED does nothing while offline. IS_CANCELING and DOWNLOADED ignore taps until
        // defineState or a notification moves them on.
        switch (m_State)
        {
            case OWNED:
                //if online
                if(ConnectionManager.getInstance().isOnline())
                {
                    //download --> add to download queue
                    if (m_IsDownloadAvailable)
                    {
                        Log.v(TAG, ":: Download book");
                        // The same toggle call that starts a download here cancels one in the
                        // IS_DOWNLOADING case.
                        DownloadManager.getInstance().getQueue().ToggleDownloadForBook(m_Book, false);
                    }
                    //open slider
                    else NavigationManager.getInstance().openSlider( list,getBook().getId(), m_sectionModule);
                }
                break;
            case NOT_OWNED:
                //open slider
                NavigationManager.getInstance().openSlider(list,getBook().getId(), m_sectionModule);
                break;

            case IS_DOWNLOADING:
                Log.v(TAG, ":: Cancel download !");
                DownloadManager.getInstance().getQueue().ToggleDownloadForBook(m_Book, false);
                break;
            case AVAILABLE:
            case DECRYPTED_READY_FOR_SPARKLES:
            case DECRYPTED:
                //delete mode
                if (m_IsDeleteAvailable)
                {
                    Log.v(TAG, ":: Delete book !");
                    deleteBook();

                }//reader
                else
                {
                    // The timing start is logged before the read event so the reader session is
                    // measured from the tap.
                    DMOManager.getInstance().logTimingActionStart();
                    String _dmoIdentifier = "bookreader_bk#" + m_Book.getIsbn13();
                    BookProfile _BookProfile = RefManager.getInstance().getBookController().GetBookProfile(m_Book.getId());
                    String _LastViewed = "";
                    if(_BookProfile != null) _LastViewed = _BookProfile.getLastViewed();
                    // An empty last-viewed value, or no profile at all, marks the read as a first
                    // read; anything else is a reread.
                    if(_LastViewed.length() == 0)
                    {
                        DMOManager.getInstance().logGameAction(_dmoIdentifier, "start", "first_read", null);
                    }
                    else DMOManager.getInstance().logGameAction(_dmoIdentifier, "start", "reread", null);

                    //start loading
                    ModalManager.getInstance().startLoading();

                    //Open Reader
                    RefManager.getInstance().getBookController().OpenBookReadium(m_Book);
                    // startLoading runs before the reader opens, so the loading modal covers the
                    // reader's start.
                    RefManager.getInstance().getBookController().SetBookOpened(m_Book.getId());
                }
                break;

            case IS_CANCELING:
            case DOWNLOADED:
            default:
                //do nothing
                break;
        }
    }

    @Override
    public void notify(int i_NotificationType, HashMap<String, Object> i_Data)
    {
        // All cells receive the same broadcast, so only notifications whose book_id equals this
        // book's id are handled.
        if(m_Book == null || i_Data == null || !i_Data.containsKey("book_id") || !i_Data.get("book_id").equals(m_Book.getId())) return;

        // Re-dispatched notifications carry only the book_id, not the incoming payload.
        HashMap<String, Object> _data = new HashMap<>();
        _data.put("book_id", m_Book.getId());

        switch(i_NotificationType)
        {
            //download enqueued
            case 1:
                ContentManager.dispatchNotification(800, _data);
                break;
            //download in progress
            case 4:
                // The payload's progress value must be a boxed Double; any other type throws
                // ClassCastException.
                m_DownloadProgress = (float)(double) i_Data.get("progress");
                setState(STATE.IS_DOWNLOADING);
                ContentManager.dispatchNotification(804, _data);
                break;
            //download complete
            case 5:
                setState(STATE.DOWNLOADED);
                // A finished download also moves the book to the top of the my-books list before
                // the notification is sent.
                RefManager.getInstance().getBookController().MoveBookToTopOfMyBooks(m_Book.getId());
                ContentManager.dispatchNotification(800, _data);
                break;
            //download cancelled
            case 6:
                setState(STATE.OWNED);
                ContentManager.dispatchNotification(804, _data);
                break;
            //download cancelling
            case 13:
                setState(STATE.IS_CANCELING);
                ContentManager.dispatchNotification(804, _data);
                break;
            //decryption in progress
            case 7:
                setState(STATE.DECRYPTED_READY_FOR_SPARKLES);
                ContentManager.dispatchNotification(800, _data);
                break;
        }
    }

    public void setState(STATE i_State)
    {
        m_State = i_State;
    }
    public STATE getState()
    {
        return m_State;
    }

    /**
     * Only NOT_OWNED, OWNED, AVAILABLE or IS_DOWNLOADING can result; the other states are reached
     * only through setState. Being downloaded is checked before being queued, so a downloaded book
     * shows AVAILABLE even if it is still queued.
     */
    public void defineState()
    {
        STATE _state;
        if(RefManager.getInstance().getBookController().IsBookOwned(m_Book))
        {
            _state = STATE.OWNED;
            if(RefManager.getInstance().getBookController().IsBookDownloaded(m_Book))
            {
               _state = STATE.AVAILABLE;
            }
            else if(DownloadManager.getInstance().getQueue().IsBookInDownloadQueue(m_Book))
            {
                _state = STATE.IS_DOWNLOADING;
            }
        }
        else _state = STATE.NOT_OWNED;
        m_State = _state;
    }

    /**
     * The state is re-derived after deletion, so an owned book falls back to OWNED or
     * IS_DOWNLOADING before listeners are notified.
     */
    public void deleteBook()
    {
        RefManager.getInstance().getBookController().DeleteBook(m_Book);
        //refresh state after deletion
        defineState();

        HashMap<String, Object> _data = new HashMap<>();
        _data.put("book_id", m_Book.getId());
        ContentManager.dispatchNotification(800, _data);
    }

    public String getSection()
    {
        return  m_sectionModule;
    }

    /**
     * Values are compared by identity in handleClick's switch; their order has no meaning in the
     * code shown.
     */
    public enum STATE
    {
        NOT_OWNED(),OWNED(), IS_DOWNLOADING(), IS_CANCELING(), DOWNLOADED(), DECRYPTED_READY_FOR_SPARKLES(), DECRYPTED(), AVAILABLE();

    }

}
