/*
 * A process-wide singleton that keeps a list of registered DIDSessionDelegate objects and delivers
 * each DIDResponse to them. sendResponse first sends a local broadcast carrying the request code
 * and response code. It then posts a task to the main thread that, while holding the callbacks
 * lock, posts one further task per registered delegate. Each of those tasks switches on the
 * response code to pick the delegate method to call. addCallback and removeCallback change the
 * list under the same lock, so registration can happen from any thread.
 */
package com.evtetec.id.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtetec.id.android.gintonic.annotation.DIDTrace;
import com.evtetec.id.android.log.DIDEventParams;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.util.ArrayList;
import java.util.List;

@DIDInternalElement
public class DIDSessionDelegateManager implements DIDEventParams {

	final static String TAG = DIDSessionDelegateManager.class.getSimpleName();
	/**
	 * Static and assigned in the constructor, so it holds the application context of whichever
	 * call first created the singleton.
	 */
	private static Context mContext;
	/**
	 * Guarded by synchronizing on the list itself in every method that reads or changes it.
	 */
	final List<DIDSessionDelegate> callbacks;
	/**
	 * Bound to the main looper, so every delegate callback runs on the UI thread, whatever thread
	 * called sendResponse.
	 */
	final Handler handler;

	private static DIDSessionDelegateManager activeSession = null;
	private static Object lockObject = new Object();

	/**
	 * Get an instance of SessionDelegateManager. There is only one active instance of SessionDelegateManager per Session.
	 *
	 * @param context The application context.
	 * @return An instance of {@link DIDSessionDelegateManager}.
	 */
	@DIDInternalElement
	public static DIDSessionDelegateManager getInstance(final Context context) {
		// Double-checked creation. The unsynchronized check skips the lock once the instance
		// exists, and the second check inside the lock stops two racing threads from each building
		// one. A context passed in later calls is ignored.
		if (activeSession == null) {
			synchronized (lockObject) {
				if (activeSession == null) {
					activeSession = new DIDSessionDelegateManager(context);
				}
			}
		}
		return activeSession;
	}

	/**
	 * A private constructor that is used to instantiate the singleton SessionDelegateManager object.
	 *
	 * @param context The Android context.
	 */
	private DIDSessionDelegateManager(final Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // keep an Activity alive.
        mContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		callbacks = new ArrayList<>();
	}

	/**
	 * Adds a DIDSessionDelegate object to receive callbacks.
	 *
	 * @param callback The callback receiver.
	 */
	protected void addCallback(final DIDSessionDelegate callback) {
        synchronized (callbacks) {
            // Null and already-registered delegates are ignored, using equals(), so each delegate
            // gets at most one copy of each event.
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
	}

	/**
	 * Removes a DIDSessionDelegate.
	 *
	 * @param callback The callback receiver.
	 */
	protected void removeCallback(final DIDSessionDelegate callback) {
		synchronized (callbacks) {
			// Removing a delegate that is not registered, or null, has no effect.
			callbacks.remove(callback);
		}
	}

	@DIDInternalElement
	@DIDTrace
	public void sendResponse(final DIDResponse response) {
        Log.d(DIDLogger.tag(TAG), response.toString());
		// Every response is broadcast, including codes the switch below does not handle. Receivers
		// read the request code from the REQUEST extra and the response code from the RESULT
		// extra.
		final Intent resultIntent = new Intent("com.evtetec.id.android.ACTION");
		resultIntent.putExtra("com.evtetec.id.android.REQUEST", response.getRequest().getRequestCode());
		resultIntent.putExtra("com.evtetec.id.android.RESULT", response.getResponseCode());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(resultIntent);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The lock only covers building and posting the per-delegate tasks. The callbacks
                // run afterwards, outside the lock, so a delegate may add or remove delegates from
                // inside its callback. A delegate removed after its task was posted still receives
                // that one event.
                synchronized(callbacks) {
                    for (final DIDSessionDelegate callback : callbacks) {
                        final Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Maps the response code to one callback. For example, 16 calls
                                // onCreate, 17 calls onUpdate with the response data, and -15
                                // through -1 and 7 all call onError. An unlisted code such as 99
                                // only logs, but its broadcast has already been sent.
                                switch (response.getResponseCode()) {
                                    case 16:
                                        callback.onCreate();
                                        break;
                                    case 17:
                                        callback.onUpdate(response.getResponseData());
                                        break;
                                    case 20:
                                        callback.onLowTrust();
                                        break;
                                    case 3:
                                        callback.onLogin();
                                        break;
                                    case -15:
                                    case -14:
                                    case -13:
                                    case -12:
                                    case -11:
                                    case -10:
                                    case -9:
                                    case -8:
                                    case -7:
                                    case -6:
                                    case -5:
                                    case -4:
                                    case -3:
                                    case -2:
                                    case -1:
                                    case 7:
                                        // A response without an error object still produces a
                                        // non-null DIDException. The same rule applies to
                                        // onRefreshGuestDataFailure below.
                                        callback.onError(response.getError() != null ? response.getError() : new DIDException());
                                        break;
                                    case 34:
                                        callback.onLogout();
                                        break;
                                    case 23:
                                        callback.onRefresh();
                                        break;
                                    case 22:
                                        callback.onReauth();
                                        break;
                                    case 0:
                                        callback.onClose();
                                        break;
                                    case 21:
                                        callback.onOptIn(response.getResponseData());
                                        break;
                                    case 24:
                                        callback.onRefreshGuestDataSuccess();
                                        break;
                                    case 25:
                                        callback.onRefreshGuestDataFailure(response.getError() != null ? response.getError() : new DIDException());
                                        break;
                                    default:
                                        Log.d(DIDLogger.tag(TAG), "Error unsupported response");
                                        break;
                                }
                            }
                        };
                        handler.post(task);
                    }
                }
            }
        };
        // Posting the fan-out itself means sendResponse returns right away, and delegates are
        // called in registration order once the main thread runs the task.
        handler.post(task);
	}

}
