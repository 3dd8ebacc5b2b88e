package com.obsazo.dsh_64.managers;

import android.content.Context;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.disneymobile.analytics.DMOAnalytics;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Facade to interact with the DMO Analytics SDK.
 */
public class DMOManager {
	
	// Android tag
	public static final String TAG = "DMOManager";
	
	// Event Constants
	public static final String EVENT_IN_APP_CURRENCY_ACTION = "in_app_currency_action";
	public static final String EVENT_AD_ACTION = "ad_action";
	public static final String EVENT_PAYMENT_ACTION = "payment_action";
	public static final String EVENT_TIMING_ACTION = "timing";
	
	// Internal properties
	private static DMOManager m_Instance;
	/**
	 * The context is static and set only by init(). If getAnalyticsInstance creates the SDK object
	 * before init() has run, it passes a null context.
	 */
	private static Context m_Context;
	private boolean m_AppInBackground = false;
	private boolean m_IgnoreNextEvent = false;
	private Date logTimingDate;
	
	
	/**
	 * Access DMOManager class only through this function.
	 * @return the Singleton Instance of DMOManager
	 */
	public static DMOManager getInstance() {
		// Lazy creation without synchronization, so calls are expected from one thread.
		if (m_Instance == null) {
			m_Instance = new DMOManager();
		}
		return m_Instance;
	}
	/**
	 * Prevent any class from instancing this class. Use it through the Singleton model by getting the instance in the first place! 
	 */
	private DMOManager() {
		
	}
	
	/**
	 * Initializes the DMOManager class by passing it the context.
	 * @param i_Context The context to be used with the DMOAnalytics SDK.
	 */
	public void init(Context i_Context) {
		m_Context = i_Context;
	}
	
	
	/**
	 * Gets the DMOAnalytics instance.
	 * @return The DMOAnalytics instance, properly initialized.
	 */
	public static DMOAnalytics getAnalyticsInstance(){
        // Reuses the SDK's shared instance when it exists. The shared lookup throwing is treated
        // as "not yet created", so the first call constructs one.
        DMOAnalytics analyticsInstance;

        try {
            analyticsInstance = DMOAnalytics.sharedAnalyticsManager();
        } catch (Exception e) {
            // Thrown when analytics Instance does not exist
        	Log.v(TAG, "Initialize analyticsInstance");
            String apiKey = "YOUR_API_KEY";
            String secretKey = "YOUR_SECRET_KEY";
            analyticsInstance = new DMOAnalytics(m_Context, apiKey, secretKey);
        }
        
        return analyticsInstance;
    }
	
	
	/**
	 * Calls the DMOAnalytics SDK to log the app_start event. 
	 */
	public void logEventAppStart() {
		getAnalyticsInstance().logAnalyticsEventAppStart();
	}
	
	/**
	 * Calls the DMOAnalytics SDK to log the app_foreground event.
	 * Event logging can be 'forced', meaning that even if the previous event was already app_foreground, it is going to be logged again.
	 * @param i_ForceEvent If set to true, overrides the checks done here to avoid having multiple events of the same type.
	 */
	public void logEventAppForeground(boolean i_ForceEvent) {
		// Logs only when coming from background or when forced. While an ignore is pending,
		// foreground events are suppressed and the flag stays set.
		if ((m_AppInBackground || i_ForceEvent) && !m_IgnoreNextEvent) {
			getAnalyticsInstance().logAnalyticsEventAppForeground();
			m_AppInBackground = false;
		}
	}
	
	/**
	 * Calls the DMOAnalytics SDK to log the app_background event.
	 * Event logging can be 'forced', meaning that even if the previous event was already app_background, it is going to be logged again.
	 * @param i_ForceEvent If set to true, overrides the checks done here to avoid having multiple events of the same type.
	 */
	public void logEventAppBackground(boolean i_ForceEvent) {
		// Clears the ignore flag afterwards whether or not this call logged, so exactly one
		// background event is skipped after logEventAppEnd or doNotLogNextEvent.
		if ((!m_AppInBackground || i_ForceEvent) && !m_IgnoreNextEvent) {
			getAnalyticsInstance().logAnalyticsEventAppBackground();
			m_AppInBackground = true;
		}
		m_IgnoreNextEvent = false;
	}

	/**
	 * Calls the DMOAnalytics SDK to log the app_end event.
	 * The next background event is ignored.
	 */
	public void logEventAppEnd() {
		// The flag is set before logging the end event so that the background callback that
		// follows end is not reported.
		m_IgnoreNextEvent = true;
		getAnalyticsInstance().logAnalyticsEventAppEnd();
	}
	
	public void logTimingActionStart() {
		logTimingDate = new Date();
	}
	
	/**
	 * Must follow logTimingActionStart. The start time is cleared after logging, so a second end
	 * call without a new start only logs an error.
	 */
	public void logTimingActionEnd(String currentView) {
		if (logTimingDate == null) {
			Log.e(TAG, "Trying to end timing action without starting it.");
		}
		else {
			Date currentDate = new Date();
			// For example, a 1534 ms gap gives 1.534, which is formatted as "1.5340".
			float intervalSeconds = (currentDate.getTime() - logTimingDate.getTime()) / 1000F;
			
			// String.format with no Locale uses the default locale, so the decimal separator can
			// be a comma.
			String elapsedTime = String.format("%.4f", intervalSeconds);
			
			HashMap<String, String>	_map	= new HashMap<String, String>();
			try {
	            _map.put("location", currentView);
	            _map.put("elapsed_time", elapsedTime);
	        } catch (Exception exc) {
	            Log.w(TAG, exc.toString());
	        }
			
			JSONObject _json = new JSONObject(_map);
			Log.v(TAG, "TIMING ACTION JSON: " + _json.toString());
			getAnalyticsInstance().logAnalyticsEventWithContext(EVENT_TIMING_ACTION, _json);
			logTimingDate = null;
		}
	}
	
	public void logGameAction(String context, String action, String type, String level) {
		HashMap<String, String> _map = new HashMap<String, String>();
		
		try {
			_map.put("context", context);
            _map.put("action", action);
            if (type != null) {
            	_map.put("type", type);
            }
            
            if (level != null) {
            	_map.put("level", level);
            }
            
        } catch (Exception exc) {
            Log.w(TAG, exc.toString());
        }
		
		JSONObject _json = new JSONObject(_map);
		Log.v(TAG, "GAME ACTION JSON: " + _json.toString());
		getAnalyticsInstance().logGameAction(_json);
	}
	
	/**
	 * Calls the DMOAnalytics SDK to log the in_app_currency_action event.
	 * 
	 * @param currency The currency string.
	 * @param amount The transaction amount.
	 * @param itemID The item identifier.
	 * @param type The action type.
	 * @param subType The action subtype.
	 * @param context The context in which the transaction was made.
	 */
	public void logInAppCurrencyAction(String currency, int amount, String itemID, String type, String subType, String context) {
		HashMap<String, String> _map = new HashMap<String, String>();
		
		try {
            _map.put("currency", currency);
            _map.put("amount", String.valueOf(amount));
            _map.put("item", itemID);
            _map.put("type", type);
            _map.put("subtype", subType);
            _map.put("context", context);
            // This line runs last, so if the balance lookup throws, every field above it is
            // already in the map and the event is still sent without a balance.
            _map.put("balance", String.valueOf(RefManager.getInstance().getUserController().GetUserCreditsTotal()));
        } 
		catch (Exception exc) {
            Log.w(TAG, exc.toString());
        }
		
		JSONObject _json = new JSONObject(_map);
		Log.v(TAG, "IN APP CURRENCY ACTION JSON: " + _json.toString());
		getAnalyticsInstance().logAnalyticsEventWithContext(EVENT_IN_APP_CURRENCY_ACTION, _json);
	}
	
	public void doNotLogNextEvent() {
		m_IgnoreNextEvent = true;
	}
	
	
	/**
	 * Calls the DMOAnalytics SDK to log the event ad action. 
	 */ 
	public void logAdAction() {
		HashMap<String, String> _map = new HashMap<String, String>();
		
		try {
			// If there is no current user and this throws, the remaining fields are never put, and
			// the event is sent with an empty object.
			_map.put("player_id", DSHContentHelper.getCurrentUser().getUserId());
			_map.put("creative", "More_Apps");
			_map.put("placement", "shop_screen");
			_map.put("type", "click");
		} catch (Exception exc) {
			Log.w(TAG, exc.toString());
		}
		
		JSONObject _json = new JSONObject(_map);
		Log.v(TAG, "AD ACTION JSON: " + _json.toString());
		getAnalyticsInstance().logAnalyticsEventWithContext(EVENT_AD_ACTION, _json);
	}
	
}
