/*
 * A client binds, gets this instance through SessionBinder, and passes requests to handleRequest.
 * Any request code other than the refresh is logged and dropped, with no response. For the
 * refresh, the guest controller fetches data for the current session IDs. The shared DIDGuest is
 * then updated, its JSON is written to the storage of the SSO namespace, and the result goes to
 * the session delegates through DIDSessionDelegateManager.
 */
package com.evtetec.id.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.guestcontroller.GuestController;
import com.evtetec.id.android.guestcontroller.GuestControllerResponse;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;

/**
 * Bound, in-process service that handles silent requests (those that show no page) for a session.
 * The one it can serve on its own is the guest data refresh (513), answered with 24 or 25.
 */
public class DIDService extends Service implements DIDRequestCode {

    private static final String TAG = DIDService.class.getSimpleName();

    public class SessionBinder extends Binder {
        public DIDService getService() {
            return DIDService.this;
        }
    }

    /**
     * A single binder per service instance; getService returns the service object itself, which
     * works only for clients in the same process.
     */
    private final IBinder binder = new SessionBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void handleRequest(final DIDRequest request) {
        if (request.getRequestCode() != REQUEST_REFRESH_GUEST_DATA) {
            Log.w(DIDLogger.tag(TAG), "Not a silent request: " + request);
            return;
        }

        GuestController.refreshGuestData(this, DIDStateManager.getInstance(this).getCurrentSessionIds(),
                new GuestController.GuestControllerListener() {
                    @Override
                    public void onResponse(GuestControllerResponse response) {
                        try {
                            if (!response.hasData()) {
                                // A response without data is thrown as a GuestException, so it
                                // reaches the same catch as a failed update and is answered with
                                // 25.
                                throw DIDGuest.getInstance().new GuestException();
                            }
                            DIDGuest.getInstance().update(response.getData());
                            // Runs only after update returns, so when the update throws, the
                            // stored guest data is left as it was.
                            DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(DIDService.this, DIDSessionConfig.getSSONamespace())
                                    .setGuestData(DIDGuest.getInstance().getGuestJSON().toString());
                            sendResponse(new DIDResponse(24, request));
                        } catch (DIDGuest.GuestException e) {
                            DIDLogger.logException(TAG, e);
                            // The guest exception's message is carried over as the message of the
                            // DIDException in the failure response.
                            sendResponse(new DIDResponse(25, request, new DIDException(e.getMessage())));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error may be null or have no message; the 25 response then holds a
                        // DIDException with a null message.
                        String message = error != null ? error.getMessage() : null;
                        sendResponse(new DIDResponse(25, request, new DIDException(message)));
                    }
                });
    }

    private void sendResponse(DIDResponse response) {
        DIDSessionDelegateManager.getInstance(this).sendResponse(response);
    }
}
