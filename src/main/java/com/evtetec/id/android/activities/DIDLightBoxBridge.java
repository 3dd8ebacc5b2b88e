package com.evtetec.id.android.activities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.DIDSessionConfig;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategy;
import com.evtetec.id.android.localdata.DIDGuestDataStorageStrategyFactory;
import com.evtetec.id.android.localdata.DIDLocalData;
import com.evtetec.id.android.processor.DIDInternalElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript bridge between the lightbox page and the native side.
 * <p>
 * Native to web, run in the page as calls on its {@code didNativeToWeb} object:
 * {@code init(config)} after every page load, with {"clientId", "guestControllerURL", "language"}
 * (the page answers with {@code bridgeReady()}); {@code showPage(name, requestData)};
 * {@code sync()}, after which the page reads its local data again (it returns a Promise);
 * {@code requestClose()}, which asks the page to close when it is ready to.
 * <p>
 * Web to native, the {@code @JavascriptInterface} methods below on {@code didWebToNative}: one per
 * {@link Coordination} step, and {@code getLocalData}, {@code setLocalData} and
 * {@code clearLocalData}, which take local data JSON ({"callback", "keys" | "data"}) and answer by
 * calling the callback with the resulting data. The signed-in guest reaches the native side as
 * {@code setLocalData({"data": {"<CLIENTID>.guest": guest}})}.
 * <p>
 * The page calls in on its own thread; every call is handed to the main thread in arrival order.
 */
@DIDInternalElement
class DIDLightBoxBridge {

    private static final String TAG = DIDLightBoxBridge.class.getSimpleName();
    private static final String NATIVE_TO_WEB = DIDLightBoxInteraction.DID_NATIVE_TO_WEB;

    /**
     * The steps of a lightbox flow that the page reports.
     */
    interface Coordination {
        void bridgeReady();

        void handleLogout();

        void showLoader(boolean shouldShow);

        void setCloseBehavior(boolean showCloseButton, boolean preventCloseEvent);

        void close();

        void loginSuccess();

        void reauthSuccess();

        void createSuccess();

        void updateSuccess(String delta);

        void externalLogin(String data);

        void sendMetrics(String data);

        void optInSuccess(String newsletters);
    }

    private final Context context;
    private final Coordination coordination;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set and read on different threads.
     */
    private volatile DIDWebCommunication webCommunication;
    private volatile boolean ready = false;
    private volatile boolean handlingSocialInteraction = false;

    DIDLightBoxBridge(Context context, Coordination coordination) {
        this.context = context;
        this.coordination = coordination;
    }

    void setWebCommunication(DIDWebCommunication webCommunication) {
        this.webCommunication = webCommunication;
    }

    /**
     * Hands the page its configuration; the page then reports that it is ready.
     */
    void bridgeInject() {
        JSONObject config = new JSONObject();
        try {
            config.put("clientId", DIDSessionConfig.getClientId());
            config.put("guestControllerURL", DIDSessionConfig.getGCBaseUrl());
            config.put("language", DIDSessionConfig.getLanguagePreference());
        } catch (JSONException e) {
            DIDLogger.logException(TAG, e);
        }
        // The config's toString is inserted as a JavaScript object literal. A key whose put failed
        // is simply left out.
        callWeb("init(" + config + ")");
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Forgets the page: a new one must report ready again.
     */
    void resetBridge() {
        // Until the new page calls bridgeReady, isReady stays false.
        ready = false;
        handlingSocialInteraction = false;
    }

    void showPage(DIDLightBoxPageName page) {
        showPage(page, null);
    }

    void showPage(DIDLightBoxPageName page, String requestData) {
        // quote turns the page name into an escaped JavaScript string literal.
        callWeb("showPage(" + JSONObject.quote(page.getName()) + ", " + toJSLiteral(requestData) + ")");
    }

    boolean isHandlingSocialInteraction() {
        return handlingSocialInteraction;
    }

    void sync() {
        callWeb("sync()");
    }

    /**
     * A social login has ended with a change to the guest; the page is synchronized next.
     */
    void handleSocialSynchronization() {
        handlingSocialInteraction = false;
    }

    /**
     * Whatever the page did before, the next page starts a new interaction.
     */
    void prepareToDisplayNextPage() {
        handlingSocialInteraction = false;
    }

    void requestClose() {
        callWeb("requestClose()");
    }

    // ---------------------------------------------------------------- web to native

    @JavascriptInterface
    public void bridgeReady() {
        post(new Runnable() {
            @Override
            public void run() {
                // Ready is set before the coordination is told, so the coordination already sees
                // isReady() as true.
                ready = true;
                coordination.bridgeReady();
            }
        });
    }

    @JavascriptInterface
    public void logout() {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.handleLogout();
            }
        });
    }

    @JavascriptInterface
    public void showLoader(final boolean shouldShow) {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.showLoader(shouldShow);
            }
        });
    }

    @JavascriptInterface
    public void setCloseBehavior(final boolean showCloseButton, final boolean preventCloseEvent) {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.setCloseBehavior(showCloseButton, preventCloseEvent);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.close();
            }
        });
    }

    @JavascriptInterface
    public void loginSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.loginSuccess();
            }
        });
    }

    @JavascriptInterface
    public void reauthSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.reauthSuccess();
            }
        });
    }

    @JavascriptInterface
    public void createSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.createSuccess();
            }
        });
    }

    @JavascriptInterface
    public void updateSuccess(final String delta) {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.updateSuccess(delta);
            }
        });
    }

    /**
     * The page hands a login over to a social provider; until that ends, no request counts as made.
     */
    @JavascriptInterface
    public void externalLogin(final String data) {
        post(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the coordination runs, so the callee already sees a
                // social interaction in progress.
                handlingSocialInteraction = true;
                coordination.externalLogin(data);
            }
        });
    }

    @JavascriptInterface
    public void sendMetrics(final String data) {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.sendMetrics(data);
            }
        });
    }

    @JavascriptInterface
    public void optInSuccess(final String newsletters) {
        post(new Runnable() {
            @Override
            public void run() {
                coordination.optInSuccess(newsletters);
            }
        });
    }

    @JavascriptInterface
    public void getLocalData(final String localDataJSON) {
        post(new Runnable() {
            @Override
            public void run() {
                // Malformed local data JSON is logged and ignored. The page's callback is then
                // never called.
                DIDLocalData data = parseLocalData(localDataJSON);
                if (data != null) {
                    answer(data, getStorage().getData(data));
                }
            }
        });
    }

    @JavascriptInterface
    public void setLocalData(final String localDataJSON) {
        post(new Runnable() {
            @Override
            public void run() {
                DIDLocalData data = parseLocalData(localDataJSON);
                if (data != null) {
                    // The stored data is sent back to the callback as the answer.
                    getStorage().setData(data);
                    answer(data, data);
                }
            }
        });
    }

    @JavascriptInterface
    public void clearLocalData(final String localDataJSON) {
        post(new Runnable() {
            @Override
            public void run() {
                DIDLocalData data = parseLocalData(localDataJSON);
                if (data != null) {
                    // After a clear, the request is echoed back, not the data that is left.
                    getStorage().clearData(data);
                    answer(data, data);
                }
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private void post(Runnable task) {
        mainHandler.post(task);
    }

    private DIDGuestDataStorageStrategy getStorage() {
        // The storage is looked up on every call with the current SSO namespace, so a change in
        // namespace applies to the next call.
        return DIDGuestDataStorageStrategyFactory.getGuestDataStorageStrategy(context, DIDSessionConfig.getSSONamespace());
    }

    private DIDLocalData parseLocalData(String localDataJSON) {
        try {
            return new DIDLocalData(localDataJSON);
        } catch (DIDLocalData.LocalDataException e) {
            DIDLogger.logException(TAG, e);
            return null;
        }
    }

    private void answer(DIDLocalData request, DIDLocalData result) {
        if (request.hasCallback()) {
            String response = result.formatResponse();
            // A null response reaches the callback as the JavaScript value null.
            loadJS(request.getCallback() + "(" + (response != null ? response : "null") + ");");
        }
    }

    private void callWeb(String call) {
        loadJS(NATIVE_TO_WEB + "." + call + ";");
    }

    private void loadJS(String js) {
        // A local copy keeps the null check and the call on the same object while
        // setWebCommunication runs on another thread.
        DIDWebCommunication communication = webCommunication;
        if (communication != null) {
            communication.loadJS(js);
        } else {
            // With no page attached, the script is dropped and only logged.
            Log.w(DIDLogger.tag(TAG), "No page to run: " + js);
        }
    }

    /**
     * Request data is JSON and goes into the call as it is; anything else goes as a string.
     */
    private static String toJSLiteral(String requestData) {
        if (requestData == null) {
            return "null";
        }
        try {
            // A JSON object is re-serialized before insertion. Any other text, including a JSON
            // array, becomes a quoted string: [1] goes as "[1]".
            return new JSONObject(requestData).toString();
        } catch (JSONException e) {
            return JSONObject.quote(requestData);
        }
    }
}
