package com.obsazo.dsh_64.managers;

import android.os.Build;
import android.util.Log;

import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.evtetec.LocalizationController;
import com.evtetec.LocalizationLocale;
import com.evtetec.User;

/**
 * The ProfileManager is used to make things easier concerning the user
 * The user can be logged out.
 */
public class ProfileManager {

    // Debug
    public final String TAG = this.getClass().getName();

    // Statics
    private static ProfileManager m_Instance = null;
    
    // Datas
    private String 				 m_CurrentLanguage;
    private String 				 m_CurrentCountry;
    private LocalizationLocale 	 m_CurrentLocale;
    private String 				 m_AdvertisingId;
    private boolean 			 m_AdvertisingIdInitialized;
    private Thread 				 m_Thread;
    private boolean              m_IsUserLoggedOut;

    /**
     * Constructor
     */
    private ProfileManager() {
        // Defaults
        m_AdvertisingId = null;
        m_AdvertisingIdInitialized = false;
        m_Thread = null;
        m_IsUserLoggedOut = false;
    }


    /**
     * @return The ProfileManager Singleton.
     */
    public static ProfileManager getInstance() {
        if (m_Instance == null) {
            m_Instance = new ProfileManager();
        }
        return m_Instance;
    }
    
    /**
     * Get flag isUserLoggedOut.
     * @return isUserLoggedOut
     */
    public boolean isUserLoggedOut() {
    	return m_IsUserLoggedOut;
    }
    
    /**
     * Set value for flag isUserLoggedOut.
     * @param isUserLoggedOut;
     */
    public void setUserLoggedOut(boolean isUserLoggedOut) {
    	m_IsUserLoggedOut = isUserLoggedOut;
    }  
    
    /**
     * Set the current locale.
     * @param i_Locale
     */
    public void setCurrentLocale(LocalizationLocale i_Locale)
    {
    	m_CurrentLocale = i_Locale;
    }
    
    /**
     * Get the current locale.
     * @return LocalizationLocale
     */
    public LocalizationLocale getCurrentLocale()
    {
    	return m_CurrentLocale;
    }
    
    /**
     * Get the current used language
     * from current locale (fr_FR --> fr)
     *
     * @return String
     */
    public String getCurrentLanguage() {

        // if current locale is not defined, take default language.
    	if(m_CurrentLocale == null)
    	{
    		LocalizationController _controller = RefManager.getInstance().getLocalizationController();
    		if(_controller == null)
    		{
    			return "en";
    		}
    		// If the controller returns null, the getCode call below throws NullPointerException.
    		LocalizationLocale _locale =  _controller.GetLocaleWithCurrentCode();
    		setCurrentLocale(_locale);
    	}
    	
        // Assumes the code begins with a two-letter language, e.g. "fr_FR" gives "fr"; a code
        // shorter than 2 characters throws StringIndexOutOfBoundsException.
        return m_CurrentLocale.getCode().substring(0,2);
    }
    
    /**
     * Get the current country
     *
     * @return String
     */
    public String getCurrentCountry()
    {
    	if(m_CurrentLocale == null)
    	{
    		LocalizationController _controller = RefManager.getInstance().getLocalizationController();
    		if(_controller == null)
    		{
    			return "US";
    		}
    		LocalizationLocale _locale =  _controller.GetLocaleWithCurrentCode();
    		setCurrentLocale(_locale);
    	}
    	// Takes characters 3 to 4, e.g. "fr_FR" gives "FR"; codes shorter than 5 characters throw.
    	return m_CurrentLocale.getCode().substring(3,5);
    }
    
    /**
     * Get body mail for support please!
     * @return String
     */
    public String getDefaultBodyMail(){

    	User _currentUser = DSHContentHelper.getCurrentUser();
    	String _title = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.EMAIL_CUSTOMER_SUPPORT);
    	String _name  =_currentUser.getFirstName() +" "+_currentUser.getLastName();
    	String _swid = _currentUser.getDisneyId() != null ? _currentUser.getDisneyId() : "";
    	String _userId = _currentUser.getUserId();
    	String _deviceType = android.os.Build.MODEL + " " + android.os.Build.DEVICE + " (" +android.os.Build.PRODUCT +")";
    	String _OSVersion = android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT +" - build: " +android.os.Build.VERSION.INCREMENTAL +")";
    	String _registration = "Guest";
    	
    	// A non-empty Disney ID marks the user as registered; otherwise the user is reported as
    	// "Guest".
    	if(_currentUser.getDisneyId() != null && !_currentUser.getDisneyId().isEmpty()){
    	   _registration = "Reg "+_currentUser.getDisneyId();
    	}

    	String _appVersion = "2.2.1-"+MainMenuActivity.CURRENT_BUILD_VERSION;
    	String _preferedLang = LocalizationManager.getInstance().getGeolocate();
    	String _environment = "prod";

    	String _bodyMail = LocalizationManager.getInstance().getLocalizedString(LocalizationManager.EMAIL_BODY_FORMAT);

        // The placeholders are filled strictly in order, so the format string must list its ten
        // "%@" in this sequence. Because replaceFirst treats the replacement as a regex
        // replacement, a value containing "$" or "\" would break it.
        _bodyMail = _bodyMail.replaceFirst("%@", _title).replaceFirst("%@", _name).replaceFirst("%@", _deviceType)
	    		 			 .replaceFirst("%@", _OSVersion).replaceFirst("%@", _appVersion).replaceFirst("%@", _preferedLang)
	    		             .replaceFirst("%@", _registration).replaceFirst("%@", _userId).replaceFirst("%@", _swid)
                             .replaceFirst("%@", _environment);

		  return _bodyMail;
    }

    /**
     * Set the default advertising Id in the ProfileManager.
     * @param i_AdvertisingId
     */
    public void setAdvertisingId(String i_AdvertisingId){

    	  Log.v(TAG,"setAdvertisingId: " + i_AdvertisingId);
    	  m_AdvertisingId = i_AdvertisingId;
        // The flag is separate from the ID itself so that a null ID that was set on purpose still
        // counts as initialized.
        m_AdvertisingIdInitialized = true;
    }

    /**
     * Return the advertising Id, or null if it has not been set yet.
     * @return String
     */
    public String getAdvertisingId(){
    	  Log.v(TAG, "getAdvertisingId");
    	  String _id = null;
    	  if(m_AdvertisingIdInitialized){
    		  Log.v(TAG, "return: " +m_AdvertisingId);
    		  _id = m_AdvertisingId;
    	  }
    	  else
    	  {	  Log.v(TAG, "wait for AdvertisingId");
    	  }

    	  // Returns null both before initialization and when null was set, so callers cannot tell
    	  // the two cases apart from the value.
    	  return _id;

    }
}
