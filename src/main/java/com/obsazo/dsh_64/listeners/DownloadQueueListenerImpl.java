/*
 * Turns download-queue callbacks into ContentManager notifications, each carrying its own new
 * HashMap payload. Most payloads hold the book and its "book_id"; progress events also add
 * "progress". A completion that carries an error is logged and then reported under the same
 * notification ID as a cancellation. The data-plan confirmation sends only the book.
 */
package com.obsazo.dsh_64.listeners;

import android.util.Log;

import com.obsazo.dsh_64.managers.ContentManager;
import com.evtetec.Book;
import com.evtetec.DownloadQueueListener;

import java.util.HashMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class DownloadQueueListenerImpl extends DownloadQueueListener
{
    public final String TAG = "DownloadQueueController";

    public DownloadQueueListenerImpl()
    {
        super();
    }

    @Override
    public void OnBookQueueDownloadProgress(@Nonnull Book book, double progress)
    {
        // A new map is built for each callback, so no payload is shared between dispatches.
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("book_id", book.getId());
        _actionParam.put("book", book);
        // The double is autoboxed to Double to fit the Object-valued map.
        _actionParam.put("progress", progress);

        ContentManager.dispatchNotification(4, _actionParam);
    }

    @Override
    public void OnBookQueueDownloadComplete(@CheckForNull com.evtetec.Error error, @Nonnull Book book)
    {
        Log.v(TAG, ":: OnBookQueueDownloadComplete");

        // The error is only logged here; the payload is still built and dispatched below in both
        // cases.
        if (error != null)
        {
            handleError("OnBookDownloadCompleted", error);
        }

        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("book_id", book.getId());
        _actionParam.put("book", book);

        if (error == null)
        {
            ContentManager.dispatchNotification(5, _actionParam);
            Log.v(TAG, "Notification sent : NOTIFICATION_BOOK_DOWNLOAD_COMPLETE");
        }
        else
        {
            // ID 6 is also what OnBookQueueDownloadCanceled sends, and the error object is not in
            // the payload, so a receiver cannot tell a failed download from a cancelled one.
            ContentManager.dispatchNotification(6, _actionParam);
            Log.v(TAG, "Notification sent : NOTIFICATION_BOOK_DOWNLOAD_CANCELED");
        }
    }

    @Override
    public void OnBookQueueDownloadCancelRequested(@Nonnull Book book)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("book_id", book.getId());
        _actionParam.put("book", book);

        // ID 13 marks that a cancel was requested; the finished cancellation arrives separately as
        // ID 6 from OnBookQueueDownloadCanceled.
        ContentManager.dispatchNotification(13, _actionParam);
        Log.v(TAG, "Notification sent : NOTIFICATION_BOOK_CANCEL_REQUESTED");
    }

    @Override
    public void OnBookQueueDownloadCanceled(@Nonnull Book book)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();
        _actionParam.put("book_id", book.getId());
        _actionParam.put("book", book);

        ContentManager.dispatchNotification(6, _actionParam);
        Log.v(TAG, "Notification sent : NOTIFICATION_BOOK_DOWNLOAD_CANCELED");
    }

    @Override
    public void OnBookDownloadDataPlanConfirmation(@Nonnull Book book)
    {
        HashMap<String, Object> _actionParam = new HashMap<>();
        // This payload has no "book_id" key, unlike the other payloads in this class; receivers
        // read the id from the Book itself.
        _actionParam.put("book", book);

        ContentManager.dispatchNotification(816, _actionParam);
        Log.v(TAG, "Notification sent : NOTIFICATION_DATA_PLAN_CONFIRMATION");
    }

    /**
     * Writes the callback name, error code and error type at warning level; a null error gets a
     * generic message instead.
     */
    private void handleError(String i_CallbackName, com.evtetec.Error i_Error)
    {
        if (i_Error != null)
        {
            Log.w(TAG, "[" + i_CallbackName + "] Error :: code: " + i_Error.getErrorCode() + " (type: " + i_Error.getErrorType() + ")");
        }
        else
        {
            Log.w(TAG, "[" + i_CallbackName + "] Error (not specified)" );
        }
    }



}
