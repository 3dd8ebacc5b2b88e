/*
 * Bridges book-related controller callbacks to the app. Most handled callbacks build a HashMap
 * payload and call ContentManager.dispatchNotification with a fixed id. Book-level results use
 * either "book_id" or the whole Book under "book", depending on the callback. handleError logs the
 * failure and always broadcasts id 810 with the Error, which may be null, under "error". Some
 * paths also act on the UI directly: opening failures stop the loading modal from ModalManager,
 * and a failed sample download shows a download-error alert on RefManager's current activity. That
 * alert's button then reports back through the same notification id as a successful download.
 */
package com.obsazo.dsh_64.listeners;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.obsazo.dsh_64.managers.AlertManager;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.ModalManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.Book;
import com.evtetec.BookCarousel;
import com.evtetec.BookControllerListener;
import com.evtetec.BookFranchise;
import com.evtetec.BookFranchiseData;
import com.evtetec.Error;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class BookControllerListenerImpl extends BookControllerListener {
    /**
     * Context supplied at construction and held for the listener's lifetime.
     */
    private Context mContext;

    public BookControllerListenerImpl(Context context) {
        mContext = context;
    }

    @Override
    public void OnSyncBookWithServer(@CheckForNull Error error) {
        // This line is logged before the error check, so it appears even when the sync failed.
        Log.i("BookController", "Book are sync with server.");
        if (error != null) {
            handleError("OnSyncBookWithServer", error);
            // Besides the 810 error broadcast, a failed book sync also sends 914, the same id
            // AppControllerListenerImpl uses for initialization, but with a null payload instead
            // of a map. Receivers of 914 must therefore accept null data.
            ContentManager.dispatchNotification(914, null);
        } else {
            ContentManager.dispatchNotification(902, null);
            Log.v("BookController", "Notification sent : NOTIFICATION_SYNC_BOOKS_COMPLETE");
        }
    }

    @Override
    public void OnSyncUserBookWithServer(@CheckForNull Error error) {
        Log.i("BookControllerListener", "User books are sync with server.");
        if (error != null) {
            handleError("OnSyncUserBookWithServer", error);
        } else {
            ContentManager.dispatchNotification(910, null);
            Log.v("BookController", "Notification sent : NOTIFICATION_SYNC_USER_BOOKS_COMPLETE");
        }
    }

    @Override
    public void OnSyncBookProfileWithServer(@CheckForNull Error error) {

    }

    @Override
    public void OnSyncBookCarouselsWithServer(@CheckForNull Error error) {
        if (error != null) {
            handleError("OnSyncBookCarouselsWithServer", error);
        } else {
            ContentManager.dispatchNotification(913, null);
            Log.v("BookController", "Notification sent : NOTIFICATION_SYNC_BOOK_CAROUSELS_COMPLETE");
        }
    }

    @Override
    public void OnGetBooksYouMightLike(@CheckForNull Error error, @Nonnull ArrayList<Book> arrayListOfBooks) {
        if (error == null) {
            // The list is annotated non-null but still checked; if it were null, nothing is
            // dispatched and no error is reported either.
            if (arrayListOfBooks != null) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                // The fixed carousel id lets receivers of 400 treat this list like a regular
                // carousel, which elsewhere is keyed by the carousel's own getId() under
                // "carousel_id".
                data.put("carousel_id", "module-might-like");
                data.put("books", arrayListOfBooks);
                Log.v("BookController", "Notification sent : NOTIFICATION_SYNC_MIGHTLIKE_COMPLETE");
                ContentManager.dispatchNotification(400, data);
            }
        } else {
            handleError("OnGetBooksYouMightLike", error);
        }
    }

    @Override
    public void OnSearchBook(@Nonnull String searchString, @Nonnull ArrayList<Book> arrayListOfBooks) {
        HashMap<String, Object> data;
        data = new HashMap<String, Object>();
        data.put("input", searchString);
        data.put("books", arrayListOfBooks);
        // There is no error parameter, so a result is always dispatched, even when the list is
        // empty; "input" lets receivers drop results for a search string the user has since
        // changed.
        ContentManager.dispatchNotification(701, data);
        Log.v("BookController", "Notification sent : NOTIFICATION_SEARCH_BOOK_COMPLETE");
    }

    @Override
    public void OnReadBookSample(@CheckForNull Error error, @Nonnull Book book, @Nonnull String filePath) {
        if (error != null) {
            handleError("OnReadBookSample", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            // Only the book id and file path are sent, unlike the sample-complete path, which
            // sends the whole Book.
            data.put("book_id", book.getId());
            data.put("url", filePath);
            ContentManager.dispatchNotification(8, data);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_SAMPLE_READ");
        }
    }

    @Override
    public void OnBookSampleDownloadCompleted(@CheckForNull Error error, @Nonnull Book book, @CheckForNull byte[] epub, @Nonnull ArrayList<byte[]> thumbnails) {
        // handleError runs even when error is null, so id 810 is dispatched on every call; with a
        // null error the log reads "not specified" and "error" maps to null.
        handleError("OnBookSampleDownloadCompleted", error);
    }

    @Override
    public void OnBookSampleDownloadCompletedReadium(@CheckForNull Error error, @Nonnull final Book book, @Nonnull String epubPath, @Nonnull ArrayList<byte[]> thumbnails) {
        if (error != null) {
            Log.w("BookController", "[OnBookSampleDownloadCompletedReadium] Error :: code: " + error.getErrorCode() + " (type: " + error.getErrorType() + ")");
            // book is final so the dialog's click handler can still send it after this callback
            // has returned.
            DialogInterface.OnClickListener _callbackResponse = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    VibrationManager.vibrate();
                    dialog.dismiss();
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("book", book);
                    // id is the DialogInterface button constant, for example BUTTON_POSITIVE (-1)
                    // or BUTTON_NEGATIVE (-2), so receivers can tell which choice the user made.
                    data.put("error_message_response", id);
                    // The same id 10 as a successful download; receivers tell the cases apart
                    // because failure carries "error_message_response" and success carries
                    // "data_path" and "thumbs".
                    ContentManager.dispatchNotification(10, data);
                    Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_SAMPLE_COMPLETE");
                }
            };
            // This failure path does not go through handleError, so no 810 notification is sent;
            // the only signal is the alert and its later id 10.
            AlertManager.getInstance().show(AlertManager.ALERT_TYPE.DOWNLOAD_ERROR, _callbackResponse, RefManager.getInstance().getCurrentActivity());
        } else {
            HashMap<String, Object> _data = new HashMap<String, Object>();
            _data.put("book", book);
            _data.put("data_path", epubPath);
            _data.put("thumbs", thumbnails);
            ContentManager.dispatchNotification(10, _data);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_SAMPLE_COMPLETE");
        }
    }

    @Override
    public void OnBookSampleDownloadProgress(@Nonnull Book book, double progress) {
        HashMap<String, Object> _data = new HashMap<String, Object>();
        _data.put("book", book);
        // The double is auto-boxed to Double in the map; with no log here, frequent progress
        // updates do not flood logcat.
        _data.put("progress", progress);

        ContentManager.dispatchNotification(9, _data);
    }

    @Override
    public void OnBookSampleDownloadCancelled(@Nonnull Book book) {
        HashMap<String, Object> _data = new HashMap<String, Object>();
        _data.put("book", book);
        // Cancellation has its own id 11, so receivers can reset the download UI without treating
        // it as an error.
        ContentManager.dispatchNotification(11, _data);
        Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_SAMPLE_CANCELED");
    }

    @Override
    public void OnReadBook(@CheckForNull Error error, @Nonnull Book book, @Nonnull String filePath) {
        if (error == null) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("book", book);
            data.put("url", filePath);

            // The whole Book is sent under "book", whereas OnReadBookSample sends only "book_id".
            ContentManager.dispatchNotification(15, data);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_READ");
        } else {
            handleError("OnReadBook", error);
        }
    }

    @Override
    public void OnBookDownloadCompleted(@CheckForNull Error error, @Nonnull Book book) {
        // The result is ignored apart from this log; completion of a full book is reported through
        // OnBookEncryptionCompleted (id 7) instead.
        Log.v("BookController", "DEPRECATED :: OnBookDownloadCompleted");
    }

    @Override
    public void OnBookEncryptionCompleted(@CheckForNull Error error, @Nonnull Book book) {
        if (error != null) {
            handleError("OnBookEncryptionCompleted", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("book_id", book.getId());
            // Receivers of 7 get only the id and must look the book up themselves.
            ContentManager.dispatchNotification(7, data);
            Log.i("BookController", "OnBookEncryptionCompleted: Book: " + book.getTitle());
        }
    }

    @Override
    public void OnBookDownloadProgress(@Nonnull Book book, double progress) {

    }

    @Override
    public void OnBookDownloadCancelled(@Nonnull Book book) {

    }

    @Override
    public void OnOpenBook(@Nonnull Book book, @CheckForNull byte[] epub, @Nonnull ArrayList<byte[]> thumbnails) {
        Log.e("BookController", "YOU SHOULD USE OnOpenBookReadium on Android.");
        // The loading modal is stopped first so the screen is not left blocked on a path that
        // never opens the book.
        ModalManager.getInstance().stopLoading();
        // Passing null makes handleError log "not specified" and dispatch 810 with a null "error"
        // value.
        handleError("OnOpenBook", null);
    }

    @Override
    public void OnOpenBookReadium(@CheckForNull Error error, @Nonnull Book book, @Nonnull String path, @Nonnull ArrayList<byte[]> thumbnails) {
        // The map is created before the branch but filled and sent only on success.
        HashMap<String, Object> _data = new HashMap<String, Object>();
        if (error != null) {
            // The loading modal is stopped only on failure; on success it keeps running after
            // notification 1000 is sent.
            ModalManager.getInstance().stopLoading();
            handleError("OnOpenBookReadium", error);
        } else {
            _data.put("book", book);
            _data.put("data_path", path);
            _data.put("thumbs", thumbnails);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_OPEN");
            ContentManager.dispatchNotification(1000, _data);
        }
    }

    @Override
    public void OnPurchaseBook(@CheckForNull Error error, @CheckForNull Book book) {
        HashMap<String, Object> _data = new HashMap<String, Object>();
        if (error != null) {
            handleError("OnPurchaseBook", error);
            // A failed purchase produces two notifications: 810 from handleError, and 2000
            // carrying the same Error.
            _data.put("error", error);
            ContentManager.dispatchNotification(2000, _data);
        } else {
            // book is allowed to be null here, so receivers of 12 may find "book" mapped to null.
            _data.put("book", book);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_PURCHASE_COMPLETE");
            ContentManager.dispatchNotification(12, _data);
        }
    }

    @Override
    public void OnBookCoverDownloadCompleted(@CheckForNull Error error, @Nonnull Book book, boolean lowRes) {
        Log.i("BookController", "OnBookCoverDownloadCompleted");
        if (error != null) {
            handleError("OnBookCoverDownloadCompleted", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("book_id", book.getId());
            // lowRes is boxed to Boolean so receivers of 1 can tell a low-resolution cover from a
            // full one for the same book_id.
            data.put("lowRes", lowRes);
            data.put("book", book);
            Log.v("BookController", "Notification sent : NOTIFICATION_BOOK_COVER");
            ContentManager.dispatchNotification(1, data);
        }
    }

    @Override
    public void OnBookCoverDownloadProgress(@Nonnull Book book, double progress, boolean lowRes) {

    }

    @Override
    public void OnBookCoverDownloadCancelled(@Nonnull Book book, boolean lowRes) {

    }

    @Override
    public void OnGetBookCover(@Nonnull Book book, @CheckForNull byte[] bookCover, boolean lowRes) {

    }

    @Override
    public void OnSetBookProgression(@CheckForNull Error error, @Nonnull String book) {
        // A successful progression update is silent; only failures surface, through 810.
        if (error != null) {
            handleError("OnSetBookProgression", error);
        }
    }

    @Override
    public void OnSetBookCompleted(@CheckForNull Error error, @Nonnull String book) {

    }

    @Override
    public void OnSetBookOpened(@CheckForNull Error error, @Nonnull String book) {

    }

    @Override
    public void OnGetBookFranchiseData(@Nonnull BookFranchise bookFranchise, @CheckForNull BookFranchiseData bookFranchiseData) {
        HashMap<String, Object> _data = new HashMap<String, Object>();
        // Franchise data may be null; the key is still present.
        _data.put("franchise_data", bookFranchiseData);
        _data.put("franchise", bookFranchise);
        Log.v("BookController", "Notification sent : NOTIFICATION_FRANCHISE_DATA");
        ContentManager.dispatchNotification(100, _data);
    }

    @Override
    public void OnGetBookFranchiseIcon(@Nonnull BookFranchise bookFranchise, @CheckForNull byte[] iconData) {

    }

    @Override
    public void OnBookFranchiseDataDownloadCompleted(@CheckForNull Error error, @Nonnull BookFranchise bookFranchise, @CheckForNull BookFranchiseData bookFranchiseData) {
        if (error == null) {
            HashMap<String, Object> _data = new HashMap<String, Object>();
            _data.put("franchise_data", bookFranchiseData);
            _data.put("franchise", bookFranchise);
            Log.v("BookController", "Notification sent : NOTIFICATION_FRANCHISE_DATA_DOWNLOADED");
            // This uses id 101 rather than the 100 of OnGetBookFranchiseData, with identical keys,
            // so receivers can tell a fresh download from a plain lookup.
            ContentManager.dispatchNotification(101, _data);
        } else {
            handleError("OnBookFranchiseDataDownloadCompleted", error);
        }
    }

    @Override
    public void OnBookFranchiseDataDownloadProgress(@Nonnull BookFranchise bookFranchise, double progress) {

    }

    @Override
    public void OnBookFranchiseDataDownloadCancelled(@Nonnull BookFranchise bookFranchise) {

    }

    @Override
    public void OnGetBookCarouselFromServer(@CheckForNull Error error, @CheckForNull BookCarousel bookCarousel) {

    }

    @Override
    public void OnGetWidgetCarouselFromServer(@CheckForNull Error error, @CheckForNull BookCarousel bookCarousel) {

    }

    @Override
    public void OnBookCarouselBackgroundDownloadCompleted(@CheckForNull Error error, @Nonnull BookCarousel bookCarousel, @CheckForNull byte[] dataCarousel) {
        if (error != null) {
            handleError("OnBookCarouselBackgroundDownloadCompleted", error);
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("carousel_id", bookCarousel.getId());
            // dataCarousel may be null even on success, in which case receivers of 401 find a null
            // "data" value for the carousel id.
            data.put("data", dataCarousel);
            ContentManager.dispatchNotification(401, data);
            Log.v("BookController", "Notification sent : NOTIFICATION_CAROUSEL_BACKGROUND_COMPLETE");
        }
    }

    @Override
    public void OnBookCarouselBackgroundDownloadProgress(@Nonnull BookCarousel bookCarousel, double progress) {

    }

    @Override
    public void OnBookCarouselBackgroundDownloadCancelled(@Nonnull BookCarousel bookCarousel) {

    }

    /**
     * The log distinguishes a null error from a real one, but the 810 notification is sent in both
     * cases.
     */
    private void handleError(String i_CallbackName, Error i_Error) {
        if (i_Error != null) {
            Log.w("BookController", "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
        } else {
            Log.w("BookController", "[" + i_CallbackName + "] Error (not specified)");
        }

        HashMap<String, Object> data;
        data = new HashMap<>();
        data.put("error", i_Error);
        ContentManager.dispatchNotification(810, data);
    }
}
