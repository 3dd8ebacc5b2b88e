package com.obsazo.dsh_64.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.obsazo.dsh_64.managers.ContentManager;
import com.obsazo.dsh_64.managers.RefManager;
import com.evtetec.Achievement;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Registers itself as a ContentManager listener in its constructor. The only removal happens in
 * notify, after a trophy matching this achievement arrives.
 */
public class TrophyLoader extends AsyncTask<Void,Void,Bitmap> implements ContentManager.NotificationListener {
	
	/***********************************************************************
     ************************* GLOBAL VARIABLES ****************************
     ***********************************************************************/
	private final WeakReference<ImageView> m_ImageViewReference;
	private Achievement m_Achievement;
	
	/**
     * Constructor
     */
	public TrophyLoader(ImageView i_ImageView, Achievement i_Achievement) {
		// The weak reference does not keep the ImageView alive, so get() may return null once the
		// view is gone.
		m_ImageViewReference = new WeakReference<ImageView>(i_ImageView);
        m_Achievement = i_Achievement;
        
        // Need to add a notification listener in ContentManager
        ContentManager.addNotificationListener(this);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return processBitmap();
	}
	
	@Override
    protected void onPostExecute(Bitmap bitmap) {
		 // A cancelled task is treated as "not cached". It shows the placeholder and starts a
		 // download.
		 if (isCancelled()) {
			 bitmap = null;
         }
		 
		 if (m_ImageViewReference != null) {
             ImageView _ImageView = m_ImageViewReference.get();
             // Verify that the ImageView was not destroyed and still in the view hierarchy
             if (_ImageView != null) {
            	 if (bitmap != null) {
                     _ImageView.setImageBitmap(bitmap);
                 } else {                 
	                 // When the system retrieve the achievement from the library, the achievement does not contain the image.
	                 // The system will use its id to know which image to put in the trophy.
	                 _ImageView.setImageResource(R.drawable.placeholder_trophy);
	                 
				     // Get the right trophy using the current achievement id
				     String _PathLibraryRef = DSHContentHelper.getTrophyPathForAchievementId(m_Achievement.getAchievementId());				    
				     // Notify the manager to get the file
				     RefManager.getInstance().getAchievementController().DownloadAchievementTrophy(m_Achievement, _PathLibraryRef);	
                 }
            }
		 }
	}
	
	
	private Bitmap processBitmap() {
		// We need to know if the trophy image is already in the cache.
		// This call should not be done in UI thread
		
		byte[] _RawData = RefManager.getInstance().getAchievementController().GetAchievementTrophy(m_Achievement);
	    // Null or empty data means the trophy is not cached. decodeByteArray returns null for
	    // undecodable bytes, which onPostExecute handles the same way.
	    if (_RawData != null && _RawData.length > 0) {
		    Bitmap _BmpIcon = BitmapFactory.decodeByteArray(_RawData, 0, _RawData.length);	    
		    return _BmpIcon;
	    } else {
	    	return null;
	    }
	}

	@Override
	public void notify(int i_NotificationType, HashMap<String, Object> i_Data) {
		
		switch (i_NotificationType) {
			// Achievement trophy downloaded
			case 502:
				
				// The data map must hold an Achievement under "achievement" and a byte[] under
				// "data". A missing entry throws when the received achievement or the data is
				// used.
				Achievement _receivedAchievement = (Achievement) i_Data.get("achievement");
				
				// We need to check if the manager returns the trophy of the current achievement.
				// The reason is that the notification is fired when ANY achievement trophy is downloaded
				// and when it is the case, THIS view will get the update.
				if (_receivedAchievement.getAchievementId().equals(m_Achievement.getAchievementId())) {
					byte[] _rawData = (byte[]) i_Data.get("data");
					// Decoding runs on the notifying thread; only setImageBitmap is posted to the
					// UI thread.
					final Bitmap _bmpIcon = BitmapFactory.decodeByteArray(_rawData, 0, _rawData.length);
					
					final ImageView _imageview = m_ImageViewReference.get();
					if( _imageview != null ) {
						// Requires a current activity. The listener is removed below whether or
						// not the ImageView still exists.
						RefManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
				            	// Update the image.
			                	// The expectation is that _imageview is the same as m_ImageViewReference.get() here
			                	_imageview.setImageBitmap(_bmpIcon);
			                }
			            });
					}
					
					// The image is updated. We can remove the listener
					ContentManager.removeNotificationListener(this);
				}
				break;
			default:
				break;
		}
	}
	
}
