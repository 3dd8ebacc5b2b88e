package com.obsazo.dsh_64.managers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.activities.MainMenuActivity;
import com.obsazo.dsh_64.cells.BookCell;
import com.obsazo.dsh_64.fragments.GridBooksFragment;
import com.obsazo.dsh_64.fragments.ShopFragment;
import com.obsazo.dsh_64.fragments.WebViewFragment;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.helpers.SharedPrefHelper;
import com.obsazo.dsh_64.modals.PreviewDownloadPopup;
import com.obsazo.dsh_64.modals.StreamVideoPopup;
import com.obsazo.dsh_64.modals.UnlockSliderPagerPopup;
import com.obsazo.dsh_64.widgets.DSHMainViewPager;
import com.obsazo.dsh_64.widgets.DSHPageAdapter;
import com.evtetec.Book;
import com.evtetec.User;
import com.evtetec.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class will handle all navigation calls from the application.
 * 
 * Multilevel navigation, full screen popups, behaviors...
 */
public class NavigationManager {

	// Debug
	private final String TAG = this.getClass().getName();
	
	// Statics
	private static  NavigationManager m_Instance = null;
	
	// Activity references
	private AppCompatActivity		m_Activity;
	private ActionBar		m_ActionBar;
	private Context m_CurrentContext;

	// ViewPager references
	private DSHMainViewPager m_Pager;
	private DSHPageAdapter m_PagerAdapter;
	
	
	// Datas
	private List<Fragment> m_InstantiatedFragments;// List of currently instantiated fragments since the back call.	
	private Class<?> m_LastClassInstantiated;// Used to check the fragment that was instantiated last time, ease the way.
	private DialogFragment m_CurrentDialog; // The current dialog if there is one.
	
	/**
	 * Sentinel values stored under "key_rate_app" in place of a launch count; any stored value at
	 * or below -999 that is not one of these is reset to 0 before counting.
	 */
	private final int ALREADY_RATED_OLD = -1000;
	private final int ALREADY_RATED_1_4 = -1001;
	    
    /* 
     * This variable is just used to the popup method is called only once.
     */
    private boolean isAppStarted = false;


	/**
	 * Constructor
	 */
	private NavigationManager() {
		m_InstantiatedFragments = new ArrayList<Fragment>();
		m_CurrentDialog = null;
	}
	

	/**
	 * @return The NavigationManager Singleton.
	 */
	public static NavigationManager getInstance() {
		if(m_Instance == null) {
			m_Instance = new NavigationManager();
		}
		return m_Instance;
	}
	
	/**
	 * Get function for the current NavigationManager's dialog.
	 * @return DialogFragment
	 */
	public DialogFragment getCurrentDialog(){
		return m_CurrentDialog;
	}
	
	/**
	 * Initialize Activity information inside of the NavigationManager.
	 * @param i_Activity : The activity to keep in reference.
	 */
	public void init(AppCompatActivity i_Activity, ActionBar i_ActionBar) {
		m_Activity = i_Activity;
		m_ActionBar = i_ActionBar;
	}
	
	/**
	 * Initialize ViewPager information inside of the NavigationManager.
	 * @param i_MainPager : current view pager
	 * @param i_PageAdapter : current adapter
	 */
	public void init(DSHMainViewPager i_MainPager, DSHPageAdapter i_PageAdapter) {
		m_Pager = i_MainPager;
		m_PagerAdapter = i_PageAdapter;
		// An offscreen limit of 0 is raised to the minimum the ViewPager allows, so neighbouring
		// pages may still be created.
		m_Pager.setOffscreenPageLimit(0);
		m_Pager.setAdapter(m_PagerAdapter);
	}
	
	/**
	 * Navigation method 
	 * Go to the target fragment.
	 * @param i_Target : The fragment where we want to go.
	 */
	public void goTo(final Fragment i_Target) {
		// Check that the fragment isn't already instantiate before instantiate it.
		if(i_Target.getClass() == m_LastClassInstantiated && i_Target.getClass() != GridBooksFragment.class && i_Target.getClass() != WebViewFragment.class ) {
			Log.w(TAG, "Fragment is already instantiated.");
			return;
		}
				
		RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				m_ActionBar.setDisplayHomeAsUpEnabled(true);
			}
		});
		
		// The list only counts pushes for back(), which pops one back stack entry per element, so
		// every add here must be matched by exactly one addToBackStack below.
		m_InstantiatedFragments.add(i_Target);
		m_LastClassInstantiated = i_Target.getClass();
		
		FragmentTransaction _ft =  m_Activity.getSupportFragmentManager().beginTransaction();
		
		// The enter and pop-exit animations slide in from the right and out to the right; the
		// other two slots are 0, so the fragment underneath does not animate.
		_ft.setCustomAnimations(R.anim.enter_from_right, 0, 0, R.anim.exit_to_right);
		// add() rather than replace() keeps the previous fragment alive under the new one, which
		// is what lets back() unwind by popping alone.
		_ft.add(R.id.main_container, i_Target);
		_ft.addToBackStack(null);
		_ft.commit();
	}
	
	/**
	 * View the redeem code screen
	 */
	public void showRedeemCodes(){
		UserProfile _profile = DSHContentHelper.getCurrentUserProfile();
		User _user = DSHContentHelper.getCurrentUser();
		String _localeCode = ProfileManager.getInstance().getCurrentLocale().getCode();
		String _url = DSHContentHelper.WEBVIEW_PATH + "redeem?view=simple&device=mobile&avatarId=" + _profile.getAvatarId() + "&userId=" + _user.getUserId() + "&profileId=" + _profile.getProfileId() + "&locale=" + _localeCode;
		WebViewFragment _fragment = WebViewFragment.newInstance(_url);
		NavigationManager.getInstance().goTo(_fragment);
	}

	/**
	 * View the my codes screen
	 */
	public void showMyCodes(){
		UserProfile _profile = DSHContentHelper.getCurrentUserProfile();
		User _user = DSHContentHelper.getCurrentUser();
		String _localeCode = ProfileManager.getInstance().getCurrentLocale().getCode();
		String _url = DSHContentHelper.WEBVIEW_PATH + "my-codes?view=simple&device=mobile&avatarId="+ _profile.getAvatarId() + "&userId=" +_user.getUserId() +"&profileId=" + _profile.getProfileId() + "&locale=" + _localeCode;
		WebViewFragment _fragment = WebViewFragment.newInstance(_url);
		NavigationManager.getInstance().goTo(_fragment);
	}
	
	/**
	 * View the help screen
	 */
	public void showHelp(){
		UserProfile _profile = DSHContentHelper.getCurrentUserProfile();		
		String _localeCode = ProfileManager.getInstance().getCurrentLocale().getCode();
		String _url = DSHContentHelper.WEBVIEW_PATH + "help-and-guest-services.html?view=simple&device=ios&avatarId=" + _profile.getAvatarId() + "&locale=" + _localeCode;
		WebViewFragment _fragment = WebViewFragment.newInstance(_url);
		NavigationManager.getInstance().goTo(_fragment);
	}
	
	
	/**
	 * Navigation method, return to the root of the main page.
	 * @return True if no fragment was stacked (already on the root), false otherwise.
	 */
	public boolean back() {
		// Vibration
		VibrationManager.vibrate();

		// Check the current fragment stack.
		boolean _isOnRoot = m_InstantiatedFragments.size() == 0 ? true : false;

		// Remove all instantiated fragments
		RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				m_ActionBar.setDisplayHomeAsUpEnabled(false);
			}
		});

		// Pops once per tracked fragment; popBackStack is asynchronous, so the fragments may still
		// be on screen when this method returns.
		for (int i = 0; i < m_InstantiatedFragments.size(); i++) {
				m_Activity.getSupportFragmentManager().popBackStack();
		}

		m_InstantiatedFragments.clear();
		// Clearing this lets goTo open the same fragment class again right after a back.
		m_LastClassInstantiated = null;

		// Check for opened dialog.
		if(m_CurrentDialog != null) {
			m_CurrentDialog.dismiss();
			m_CurrentDialog = null;
		}
		
		// Fire the broadcast : Global back. Fragments that need to do manual computation at this time
		// will catch it. An example would be turning off an active Listener at this time.
		ContentManager.dispatchNotification(800, null);

		return _isOnRoot;
	}
	
	/**
	 * Allow to set to null the dialog reference in the NavigationManager.
	 * We lose ways to have a reference about the current dialog but, in some case it might be useful.
	 * Need to done it manually of course.
	 */
	public void closeDialog() {
		// Only drops the reference and does not dismiss anything; callers that close their own
		// dialog must call this, otherwise isDialogAlreadyOpen keeps blocking that dialog class.
		m_CurrentDialog = null;
	}
	
	/**
	 * Open the carousel/slider dialog.
	 */
	public void openSlider(ArrayList<BookCell> i_Cells, String i_SelectedBookId, String i_SectionName) {
		// Popup protection.
		if(isDialogAlreadyOpen(UnlockSliderPagerPopup.class) == true)
			return;
		
		// If not en, then we build all the localized cells for it to be set up properly.
		if(ProfileManager.getInstance().getCurrentLanguage().equals("en") == false)
		{
			// Start by getting the selected book.
			Book _book = RefManager.getInstance().getBookController().GetBook(i_SelectedBookId);
			
			// Do we have to generate the localized books ?
			ArrayList<Book> _localizedBooks = RefManager.getInstance().getBookController().GetLocalizedBooks(_book);

			// Reset the copy.
			i_Cells = new ArrayList<BookCell>();
			
			// With no localized books, the carousel holds only the selected book, at index 0.
			if(_localizedBooks.size() > 0) {
				// Generate a cell for each of those books.
				BookCell _newCell = null;
				for(int i = 0; i < _localizedBooks.size(); i++) {
					_newCell = new BookCell(_localizedBooks.get(i), false, i_SectionName);
					// Each new cell is registered with the notification center; cells built here
					// are not unregistered in this class.
					ContentManager.addNotificationListener(_newCell);
					i_Cells.add(i, _newCell);
				}
				
			} else {
				// Not localized or already in english. Set the english book.
				BookCell _newCell = new BookCell(_book, false, i_SectionName);
				ContentManager.addNotificationListener(_newCell);
				i_Cells.add(0, _newCell);
			}
		}

		Log.v(TAG, "Carousel size: " + i_Cells.size());
		UnlockSliderPagerPopup _dialog = UnlockSliderPagerPopup.newInstance(i_Cells, i_SelectedBookId);
		_dialog.show(m_Activity.getSupportFragmentManager(), "SLIDER");
		// Stored so that back() can dismiss it and the open* methods can refuse a second dialog of
		// the same class.
		m_CurrentDialog = _dialog;
	}
	
	
	/**
	 * Open the preview dialog.
	 * @param i_Book
	 */
	public void openPreview(Book i_Book) {
		// Anti-double popup protection.
		if(isDialogAlreadyOpen(PreviewDownloadPopup.class) == true)
			return;
		
		// Open the preview
		PreviewDownloadPopup _dialog = PreviewDownloadPopup.newInstance(i_Book);
		_dialog.show(m_Activity.getSupportFragmentManager(), "PREVIEW");
		m_CurrentDialog = _dialog;
	}
	
	/**
	 * Play a video with the given filepath.
	 * @param i_Url
	 */
	public void playVideo(String i_Url) {
		// Anti-double popup protection.
		if(isDialogAlreadyOpen(StreamVideoPopup.class) == true)
			return;
		
		// Play the video.
		Log.v(TAG, "Playing " +i_Url);
		StreamVideoPopup _dialog = StreamVideoPopup.newInstance(i_Url);
		_dialog.show(m_Activity.getSupportFragmentManager(), "STREAM_VIDEO");
		m_CurrentDialog = _dialog;
	}
	
	
	/**
	 * Is the current dialog matching a given class.
	 * @return Is the stored dialog a compatible instance or not ?
	 */
	private boolean isDialogAlreadyOpen(Class<?> i_Class) {
		// Compares exact classes, so only a dialog of the same type blocks; opening a different
		// type replaces the tracked reference without dismissing the earlier one.
		return m_CurrentDialog != null && m_CurrentDialog.getClass() == i_Class;
	}
	
	/**
	 * Check if the popup "Do you like Disney Story ?" is displayed.
	 * @param context
	 */
	public void checkRateMyAppPopup(Context context) {

		// Guards against re-entry from repeated calls within one process; the launch counter in
		// preferences therefore moves at most once per run.
		if (!isAppStarted) {

			// store current context for listener popup.
			this.m_CurrentContext = context;

			// set to true so this check runs only once.
			isAppStarted = true;

			// get the number of launch
			int number = SharedPrefHelper.getInt(context, "key_rate_app", 0);

			// check the number of times when the user has been creating the
			// app.
			if (number == ALREADY_RATED_OLD || number == ALREADY_RATED_1_4) {
				// we don't show the popup again.
			} else {

				// Any other negative value, such as -2 from "ask later", restarts the count at 0.
				if (number <= -999) {
					number = 0;
				}
				
				// Increment number by one.
				number++;
				
				// save those in sharedPref
				SharedPrefHelper.putInt(context, "key_rate_app", number);

				// Example: a stored 2 becomes 3 on this launch, and the prompt shows; it keeps
				// showing on every later launch until a sentinel is saved.
				if (number >= 3) {

					// display the popup
					AlertManager.getInstance().show(AlertManager.ALERT_TYPE.RATE_APP, getCallbackRateApp(), context); 
				}
			}
		}
	}

	/**
	 * This listener is call for the first popup.
	 * Do you like Disney Story ?
	 * @return DialogInterface.OnClickListener
	 */
	private DialogInterface.OnClickListener getCallbackRateApp() {

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// add vibration
				VibrationManager.vibrate();

				// button : Yes
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The follow-up alerts use the context saved when the first prompt was shown,
					// not the dialog's own context.
					AlertManager.getInstance().show(AlertManager.ALERT_TYPE.RATE_APP_ENJOY, getCallbackRateAppEnjoy(), m_CurrentContext);					    
				} 
				// button : No
				else if (which == DialogInterface.BUTTON_NEGATIVE) {
					AlertManager.getInstance().show(AlertManager.ALERT_TYPE.RATE_APP_NOT_ENJOY, getCallbackRateAppNotEnjoy(), m_CurrentContext);
				} 				
			}
		};
		return l;
	}

	/**
	 * This listener is displayed only if "yes" has been clicked on the first popup.
	 * Rate Disney Story 
	 * @return DialogInterface.OnClickListener
	 */
	private DialogInterface.OnClickListener getCallbackRateAppEnjoy() {

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

		      public void onClick(DialogInterface dialog, int which) {

		        // add vibration.
		        VibrationManager.vibrate();
		        
		        // neutral button : restart the launch count so the popup comes back later.
		        if (which == DialogInterface.BUTTON_NEUTRAL) {		    
		        	// -2 is above -999, so the next launch resets it to 0 and counts up again,
		        	// bringing the prompt back three launches later.
		        	SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", -2);
		        } 
		        // negative button : never show the popup again.
		        else if (which == DialogInterface.BUTTON_NEGATIVE) {
		        	SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", ALREADY_RATED_1_4);
		        } 
		        // button : Rate Now
		        else if (which == DialogInterface.BUTTON_POSITIVE) {		        	
		        	// Keep number of launch in sharedPref to not show the popup again.
		            SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", ALREADY_RATED_1_4);
		        	
		            // redirect to Google Play store.
		            try {
		                // The market: scheme needs a store app to handle it; without one,
		                // ActivityNotFoundException is thrown and the web URL is used instead.
		                RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.disneydigitalbooks.disneystorycentral_goo")));
		            } catch (ActivityNotFoundException anfe) {
		                RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.disneydigitalbooks.disneystorycentral_goo")));
		            }		            
		        } 
		      }
		    };
		    return l;
	}

	/**
	 * This listener is displayed only if "No" has been clicked on the first popup.
	 * Send feedback to support
	 * @return DialogInterface.OnClickListener
	 */
	private DialogInterface.OnClickListener getCallbackRateAppNotEnjoy() {

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// add vibration.
				VibrationManager.vibrate();

				// button : Submit Review
				// redirect to Google Play Store		
				if (which == DialogInterface.BUTTON_POSITIVE) {		        	
		        	// Keep number of launch in sharedPref to not show the popup again.
		            SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", ALREADY_RATED_1_4);
		        	
		            // redirect to Google Play store.
		            try {
		                RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.disneydigitalbooks.disneystorycentral_goo")));
		            } catch (ActivityNotFoundException anfe) {
		                RefManager.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.disneydigitalbooks.disneystorycentral_goo")));
		            }		            
				}
				// button : no thanks
				else if (which == DialogInterface.BUTTON_NEUTRAL) {
					SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", ALREADY_RATED_1_4);
				}
				// button : Send Feedback
				// redirect to mailto intent
				else if (which == DialogInterface.BUTTON_NEGATIVE) {
					((MainMenuActivity) m_Activity).mailToSupport();
					SharedPrefHelper.putInt(m_CurrentContext, "key_rate_app", ALREADY_RATED_1_4);
				} 
			}
		};
		return l;
	}
        
    /**
     * Do the given behavior with the given parameter.
     * @param i_Behavior BannerBehavior enum.
     * @param i_Param The string param to set with the behavior.
     * @param i_Section The section name given to the book cells.
     */
    public void applyBehaviorWithParameter(int i_Behavior, final String i_Param, String i_Section) {  	    	
		// Vibration.
		VibrationManager.vibrate();
		final HashMap<String, Object> _param = new HashMap<>();
		
		Log.v(TAG, "Banner behavior: " + i_Behavior + " -- param: " + i_Param);
		switch(i_Behavior) {
		// With no break, case 0 falls through into case 6, so both values do nothing.
		case 0:{
			// no action
		}
		case 6:{}
			break;
		case 1: {
			// open unlockable book
			if(i_Param != null && i_Param.length() > 0) {
				// Open the book unlock popup with this cell. Build it :
				BookCell _newCell = new BookCell(RefManager.getInstance().getBookController().GetBook(i_Param), true, i_Section);
				// Link the cell to the NotificationCenter.
				ContentManager.addNotificationListener(_newCell);
				// Create the arraylist to give to the carousel.
				ArrayList<BookCell> _list = new ArrayList<BookCell>();
				_list.add(_newCell);
				// On a non-English language, openSlider rebuilds the cells, so the single cell
				// built above is replaced.
				NavigationManager.getInstance().openSlider(_list, i_Param, i_Section);						

			} else {
				Log.w(TAG, "Parameter not found for " + i_Behavior);
			}
		} break;
		case 2:{
			// open collection
			if(i_Param != null && i_Param.length() > 0) {
				// Broadcast a notification to open the right module for us.
				HashMap<String, Object> _data = new HashMap<String, Object>();
				_data.put("module", i_Param);
				ContentManager.dispatchNotification(402, _data);						
			} else {
				Log.w(TAG, "Parameter not found for " + i_Behavior);
			}
		} break;
		case 3:{
			// open shop behind the age gate
			// Set callback.
			ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback() {
				@Override
				public void onValidate() {
					// Open shop.
					NavigationManager.getInstance().goTo(new ShopFragment());
				}	

				@Override
				public void onDismiss() {}
			});

			ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, _param);						
		} break;
		case 4:{
			// open sign in
			RefManager.getInstance().getOneId().launchLogin();
		} break;
		case 5:{
			// open manage readers behind the age gate
			ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback() {
				@Override
				public void onValidate() {
					//Open manage profile.
					ModalManager.getInstance().show(ModalManager.MODAL_TYPE.MANAGE_READER, null);
				}	
					
				@Override
				public void onDismiss() {}
			});
			ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, _param);						
		} break;
		case 7: {
			// open video
			if(i_Param != null && i_Param.length() > 0) {
				getInstance().playVideo(i_Param);
				
			} else {
				Log.w(TAG, "Parameter not found for " + i_Behavior);
			}
		} break;
		case 8: {
			// open external url
			if(i_Param != null && i_Param.length() > 0) {
				ContentManager.setAgeGateCallback(new ContentManager.AgeGateCallback() {
					@Override
					public void onValidate() {
						AlertManager.getInstance().show(AlertManager.ALERT_TYPE.OPEN_EXTERNAL_LINK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								VibrationManager.vibrate();
								// Runs only after both the age gate and the confirmation alert;
								// the parameter is handed to ACTION_VIEW unchanged.
								Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(i_Param));
								RefManager.getInstance().getCurrentActivity().startActivity(intent);
							}
						}, RefManager.getInstance().getCurrentActivity());
					}

					@Override 
					public void onDismiss() {}
				});

				ModalManager.getInstance().show(ModalManager.MODAL_TYPE.AGE_GATE, _param);
				
			} else {
				Log.w(TAG, "Parameter not found for " + i_Behavior);
			}
		} break;
		default:
			Log.w(TAG, "Behavior not supported : " + i_Behavior);	
			break;
		}	
    }
}
