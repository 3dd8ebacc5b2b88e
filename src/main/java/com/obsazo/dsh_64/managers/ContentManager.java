/*
 * Holds app-wide static state and acts as a notification bus: callers register
 * NotificationListener objects, and dispatchNotification forwards an integer type constant plus a
 * key-value map to every listener still reachable. It also keeps global flags for offline mode,
 * orientation and login. It converts the density passed to setDensity into pixel sizes for book
 * covers, banners and interstitials, scaled up on wide screens. setDensity and
 * SMALLEST_SCREEN_WITH_DP should be set before the size getters are read, or those getters use the
 * defaults of 320 and 0. An age-gate callback is stored here so other code can fetch it later.
 */
package com.obsazo.dsh_64.managers;

import android.content.res.Configuration;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContentManager {

	/**
	 * Receives every dispatched notification; implementations match on the type number and read
	 * the keys that type puts in the map, which is passed through unchanged and so is null
	 * whenever the sender passed null.
	 */
	public static interface NotificationListener{
		public void notify(int i_NotificationType, HashMap<String, Object> i_NotificationObject);
	}

	/**
	 * Extends Serializable so an implementation can be used wherever a serializable object is
	 * required; the one instance in use is held statically through setAgeGateCallback.
	 */
	public static interface AgeGateCallback extends Serializable{
		void onValidate();
		void onDismiss();
	}



	/**
	 * Listeners are held weakly, so registering does not keep a listener alive; once one is
	 * garbage-collected its entry stays in the list but is skipped at dispatch.
	 */
	private static ArrayList<WeakReference<NotificationListener>> listeners = new ArrayList<WeakReference<NotificationListener>>();

	/**
	 * Notification type codes for dispatchNotification, grouped loosely by numeric range (book
	 * events 1 to 15, profile results in the 300s, refresh requests in the 800s, sync results in
	 * the 900s); listeners match on the number alone.
	 */
	public static final int NOTIFICATION_FRANCHISE_DATA                     = 100;
	public static final int NOTIFICATION_FRANCHISE_DATA_DOWNLOADED			= 101;

	public static final int NOTIFICATION_BOOK_COVER							= 1;
	public static final int NOTIFICATION_BOOK_CONTENT    					= 2;
	public static final int NOTIFICATION_BOOK_DOWNLOAD_STATUS    			= 3;
	public static final int NOTIFICATION_BOOK_DOWNLOAD_PROGRESS    			= 4;
	public static final int NOTIFICATION_BOOK_DOWNLOAD_COMPLETE    			= 5;
	public static final int NOTIFICATION_BOOK_DOWNLOAD_CANCELED    			= 6;
	public static final int NOTIFICATION_BOOK_ENCRYPTION_COMPLETE    		= 7;
	public static final int NOTIFICATION_BOOK_SAMPLE_READ    				= 8;
	public static final int NOTIFICATION_BOOK_SAMPLE_PROGRESS    			= 9;
	public static final int NOTIFICATION_BOOK_SAMPLE_COMPLETE    			= 10;
	public static final int NOTIFICATION_BOOK_SAMPLE_CANCELED    			= 11;
	public static final int NOTIFICATION_BOOK_PURCHASE_COMPLETE    			= 12;
	public static final int NOTIFICATION_BOOK_CANCEL_REQUESTED    			= 13;
	public static final int NOTIFICATION_OPEN_BOOK_REQUESTED    			= 14;
	public static final int NOTIFICATION_BOOK_READ    						= 15;

	public static final int NOTIFICATION_BANNER_DOWNLOADED    				= 200;


	public static final int NOTIFICATION_CREATE_USER_PROFILE_COMPLETE    	= 300;
	public static final int NOTIFICATION_UPDATE_USER_PROFILE_COMPLETE    	= 301;
	public static final int NOTIFICATION_REMOVE_USER_PROFILE_COMPLETE    	= 302;
	public static final int NOTIFICATION_UPDATE_USER_CREDITS_COMPLETE    	= 303;
	public static final int NOTIFICATION_MERGE_USER_COMPLETE    			= 304;
	public static final int NOTIFICATION_REWARD_ITEM_BUNDLE_COMPLETE    	= 305;

	public static final int NOTIFICATION_CAROUSEL_BACKGROUND_COMPLETE    	= 401;
	public static final int NOTIFICATION_SCROLL_TO_CAROUSEL    			= 402;
	public static final int NOTIFICATION_SYNC_MIGHTLIKE_COMPLETE    		= 400;


	public static final int NOTIFICATION_SYNC_ACHIEVEMENTS_COMPLETE    	= 500;
	public static final int NOTIFICATION_SYNC_STATISTICS_COMPLETE    		= 501;
	public static final int NOTIFICATION_TROPHY_DOWNLOAD_COMPLETE    		= 502;
	public static final int NOTIFICATION_UNSEEN_ACHIEVEMENT_COMPLETE	    = 503;


	public static final int NOTIFICATION_AVATAR_ICON_DOWNLOAD_COMPLETE	    = 600;
	public static final int NOTIFICATION_AVATAR_DATA_DOWNLOAD_COMPLETE	    = 601;
	public static final int NOTIFICATION_USER_PROFILE_CHANGED	    		= 812;


	public static final int NOTIFICATION_PRODUCT_BUNDLE_ICON_COMPLETE	    = 650;
	public static final int NOTIFICATION_PRODUCT_BUNDLE_INFO_COMPLETE	    = 651;

	public static final int NOTIFICATION_VALIDATE_RECEIVED_COMPLETE	    	= 652;
	public static final int NOTIFICATION_PROMO_APP_ICON_COMPLETE	    		= 653;

	public static final int NOTIFICATION_BOOK_OPEN	    					= 1000;

	public static final int NOTIFICATION_BOOK_PURCHASE_ERROR			   = 2000;
	public static final int NOTIFICATION_ONLINE_NOW    = 3000;
	public static final int NOTIFICATION_OFFLINE_NOW    = 3001;



	public static final int NOTIFICATION_CREATE_USER_COMPLETE			   = 900;
	public static final int NOTIFICATION_SYNC_USER_COMPLETE    = 901;
	public static final int NOTIFICATION_SYNC_BOOKS_COMPLETE    = 902;
	public static final int NOTIFICATION_SYNC_AVATARS_COMPLETE    = 903;
	public static final int NOTIFICATION_SYNC_PROFILE_RANKS_COMPLETE    = 904;
	public static final int NOTIFICATION_SYNC_BANNERS_COMPLETE    = 905;
	public static final int NOTIFICATION_SYNC_PROMO_APPS_COMPLETE    = 906;
	public static final int NOTIFICATION_SYNC_USER_BOOKS_COMPLETE    = 910;
	public static final int NOTIFICATION_SYNC_USER_PROFILES_COMPLETE    = 911;
	public static final int NOTIFICATION_SYNC_PRODUCT_BUNDLES_COMPLETE    = 912;
	public static final int NOTIFICATION_SYNC_BOOK_CAROUSELS_COMPLETE    = 913;


	public static final int NOTIFICATION_PRE_INITIALIZATION_COMPLETE    = 914;
	public static final int NOTIFICATION_RESTART_INITIALIZATION    = 914;
	public static final int NOTIFICATION_APP_INITIALIZATION_COMPLETE    = 915;

	public static final int NOTIFICATION_SERVER_VERSION_INFO_COMPLETE    = 916;
	public static final int NOTIFICATION_SERVER_STATUS_RECEIVED    = 917;

	public static final int NOTIFICATION_GET_GEOLOCATE_COMPLETED    = 919;
	public static final int NOTIFICATION_SYNC_USER_FROM_SERVER_COMPLETE = 918;



	
	public static final int NOTIFICATION_INIT_ERROR    = 815;

	public static final int NOTIFICATION_DATA_PLAN_CONFIRMATION    = 816;


	public static final int NOTIFICATION_REFRESH_CAROUSEL    		= 800;
	public static final int NOTIFICATION_REFRESH_BANNERS    		= 801;
	public static final int NOTIFICATION_REFRESH_FRANCHISES    		= 802;
	public static final int NOTIFICATION_REFRESH_TROPHIES    		= 803;
	public static final int NOTIFICATION_REFRESH_BOOK_DOWNLOAD    	= 804;

	public static final int NOTIFICATION_REFRESH_MY_BOOKS_CONTENT    = 805;

	public static final int NOTIFICATION_REFRESH_SLIDER    		   	= 806;	
	public static final int NOTIFICATION_REFRESH_SHOP    			= 807;
	public static final int NOTIFICATION_REFRESH_USER_AVATAR		= 808;
	public static final int NOTIFICATION_ORIENTATION_CHANGED		= 809;
	public static final int NOTIFICATION_OFFLINE_MODE_CHANGED    	= 810;
	public static final int NOTIFICATION_REFRESH_THEME    			= 811;
	
	public static final int NOTIFICATION_REFRESH_PRODUCT_BUNDLE    	= 813;

	
	public static final int NOTIFICATION_REFRESH_PROMO_APP    			= 814;


	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE    	= 1;



	/**
	 * Global mutable flags read and written directly by other classes; nothing in this class
	 * updates them.
	 */
	public static boolean OFFLINE_MODE = false;

	/**
	 * Stays portrait until code elsewhere assigns the current orientation.
	 */
	public static int CURRENT_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;

	public static boolean LOGIN_DONE = false;


	/**
	 * Wraps the listener in a WeakReference and appends it without checking for duplicates, so a
	 * listener added twice is notified twice per dispatch.
	 */
	public static void addNotificationListener(NotificationListener listener)
	{
		WeakReference<NotificationListener> refListener = new WeakReference<NotificationListener>(listener);
		listeners.add(refListener);
	}

	/**
	 * Compares each referent by identity, removes only the first match and stops; a listener that
	 * was never added leaves the list unchanged.
	 */
	public static void removeNotificationListener(NotificationListener listener)
	{
		for (Iterator<WeakReference<NotificationListener>> i = listeners.iterator(); i.hasNext();)
		{
			if(i.next().get()==listener)
			{
				i.remove();
				break;
			}
		}
	}

	/**
	 * Calls each live listener synchronously on the calling thread, in registration order, passing
	 * the same map instance to all of them.
	 */
	public static void dispatchNotification(int i_NotificationType, HashMap<String, Object> i_Data)
	{
		// Iterates over a snapshot so a listener may add or remove listeners inside notify without
		// a ConcurrentModificationException on the shared list; such changes apply from the next
		// dispatch.
		ArrayList<WeakReference<NotificationListener>> copy = new ArrayList<WeakReference<NotificationListener>>(listeners);
		for (WeakReference<NotificationListener> ref : copy)
		{
			// A collected reference returns null and is skipped.
			if(ref.get() != null)
			{
				ref.get().notify(i_NotificationType, i_Data);
			}
		}
	}



	/**
	 * Bucketed density in dpi; stays 320 until setDensity is called.
	 */
	private static int DEVICE_DENSITY = 320;
	/**
	 * Smallest screen width in dp; at the default 0 the size factor is 1, and from 720 upward
	 * every size is multiplied by 1.45.
	 */
	public static int SMALLEST_SCREEN_WITH_DP = 0;



	/**
	 * Stores the density rounded up to a supported bucket, so the size switches only see 320, 420,
	 * 480, 640 or a value of 240 or below.
	 */
	public static void setDensity(int i_Density)
	{
		DEVICE_DENSITY = adjustDensity(i_Density);
	}

	public static int getDensity()
	{
		return DEVICE_DENSITY;
	}

	/**
	 * Returns a pixel height: a base value for the density bucket, doubled, times getFactor.
	 * Example: setDensity(400) stores 420, giving 216 × 2 = 432, or 626.4 when
	 * SMALLEST_SCREEN_WITH_DP is 720 or more.
	 */
	public static double getBookCoverHeight()
	{
		double l_BaseHeight = 0.0;
		
		switch (DEVICE_DENSITY) 
		{
		
		// Reachable only for inputs of 240 or less, which adjustDensity passes through unchanged;
		// other low values such as 160 fall to the default case.
		case 213:
		case 240:
		{
			l_BaseHeight = 116.0 * 2;
		}
		break;
		
		case 320:
		{
			l_BaseHeight = 172.0 * 2;
		}

		break;

		case 420:
		{
			l_BaseHeight = 216.0 * 2;
		}
		break;

		case 480:
		{
			l_BaseHeight = 248.0 * 2;
		}
		break;

		case 640:
		{
			l_BaseHeight = 344.0 * 2;
		}
		break;

		default:
		{
			l_BaseHeight = 128.0 * 2;
		}

		}

		return  l_BaseHeight * getFactor();
	}

	
	/**
	 * Unlike the height, this switch has no cases for 213 or 240, so those densities get the
	 * default base width of 432.
	 */
	public static double getBookCoverWidth()
	{
		double l_BaseWidth = 0.0;
				
		switch (DEVICE_DENSITY) 
		{
		case 320:
		{
			l_BaseWidth = 384.0 * 2;
		}
		break;

		case 420:
		{
			l_BaseWidth = 448.0 * 2;
		}
		break;

		case 480:
		{
			l_BaseWidth = 512.0 * 2;
		}
		break;

		case 640:
		{
			l_BaseWidth = 640.0 * 2;
		}
		break;

		default:
		{
			l_BaseWidth = 216.0 * 2;
			
		}

		}
		
		return  l_BaseWidth * getFactor();
	}

	
	/**
	 * Same bucket-then-factor scheme; every density at or below 240 shares the default base of
	 * 384.
	 */
	public static double getBannerHeight()
	{
		double l_BaseHeight = 0.0;
				
		switch (DEVICE_DENSITY) 
		{
		case 320:
		{
			l_BaseHeight = 210.0 * 2;
		}
		break;

		case 420:
		{
			l_BaseHeight = 312.0 * 2;
		}
		break;

		case 480:
		{
			l_BaseHeight = 384.0 * 2;
		}
		break;

		case 640:
		{
			l_BaseHeight = 512.0 * 2;
		}
		break;

		default:
		{
			l_BaseHeight = 192.0 * 2;
			
		}

		}
		
		return  l_BaseHeight * getFactor();
	}
	
	
	/**
	 * The integer products widen to double on assignment; the default covers densities of 240 and
	 * below, for example 240 yields 762, or 1104.9 on a screen of 720dp or wider.
	 */
	public static double getInterstitialWidth()
	{
		double l_InterstitialWidth = 0.0;
		
		switch (DEVICE_DENSITY) 
		{
		case 320:
			l_InterstitialWidth = 628 * 2;
			break;
		case 420:
			l_InterstitialWidth = 688 * 2;
			break;
		case 480:
			l_InterstitialWidth = 768 * 2;
			break;
		case 640:
			l_InterstitialWidth = 896 * 2;
			break;
		default:
			l_InterstitialWidth = 381 * 2;
			break;
		}

		return l_InterstitialWidth * getFactor();
	}
	
	
	/**
	 * Single scale step: 1.45 when the smallest width is at least 720dp, otherwise 1.
	 */
	private static double getFactor()
	{
		return(SMALLEST_SCREEN_WITH_DP >= 720)?1.45:1;	
	}
	
	
	/**
	 * Rounds a raw dpi value up to the next bucket: 241–319 becomes 320, 321–419 becomes 420,
	 * 421–479 becomes 480, anything above 480 becomes 640. Exact bucket values and anything at or
	 * below 240 are returned as given, so 280 becomes 320 while 213 stays 213.
	 */
	private static int adjustDensity(int i_Density)
	{
		if(i_Density > 240 && i_Density < 320)
		{
			i_Density = 320;
		}
		else if(i_Density > 320 && i_Density < 420)
		{
			i_Density = 420;
		}
		else if(i_Density > 420 && i_Density < 480)
		{
			i_Density = 480;
		}
		else if(i_Density > 480)
		{
			i_Density = 640;
		}
		
		return(i_Density);
	}

	
	/**
	 * Single static slot; setting a new callback replaces the old one, and getAgeGateCallback
	 * returns null until one is set.
	 */
	private static AgeGateCallback m_AgeGateCallback = null;
	public static void setAgeGateCallback(AgeGateCallback i_Callback) {
		m_AgeGateCallback = i_Callback;
	}

	public static AgeGateCallback getAgeGateCallback() {
		return m_AgeGateCallback;
	}

}
