package com.obsazo.dsh_64;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obsazo.dsh_64.managers.RefManager;
import com.obsazo.dsh_64.managers.VibrationManager;
import com.evtetec.AvatarController;
import com.evtetec.AvatarControllerListener;
import com.evtetec.Book;
import com.evtetec.BookController;
import com.evtetec.BookControllerListener;
import com.evtetec.DbAccess;
import com.evtetec.EventUpdater;
import com.evtetec.ProductController;
import com.evtetec.ProductControllerListener;
import com.evtetec.ThreadPoolRunLoop;
import com.evtetec.User;
import com.evtetec.UserController;
import com.evtetec.UserControllerListener;
import com.evtetec.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity
{
	private ThreadPoolRunLoop mThreadPoolRunLoop;
	private UserController mUserControllerInterface;
	private BookController mBookControllerInterface;
	private ProductController mProductControllerInterface;
	private AvatarController mAvatarControllerInterface;
	private UserControllerListener mUserControllerListener;
	private BookControllerListener mBookControllerListener;
	private ProductControllerListener mProductControllerListener;
	private AvatarControllerListener mAvatarControllerListener;
	private Timer mTimer;
	private DbAccess mDbAccess;
	private EventUpdater mEventUpdater;
	

	
	/**
	 * Function called when activity is created
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs before the native objects are created, so the certificate file is already on disk
		// when they start.
		SaveCertPemFile();
		
		// createDbAccess is called through the field's type, so the null field is never
		// dereferenced; the same holds for the two calls below.
		mDbAccess = mDbAccess.createDbAccess();
		mEventUpdater = mEventUpdater.createEventUpdater();
		mThreadPoolRunLoop = mThreadPoolRunLoop.createThreadPool();
		
		// The database file lives in the app's private data directory; the connection must be open
		// before the update thread starts using it.
		mDbAccess.OpenDatabaseConnection(getApplicationInfo().dataDir + "/dsh.db");
		mEventUpdater.StartUpdateThread();
		
		mTimer = new Timer();
		// Drives the run loop every 500 ms, starting at once, on the timer's own background thread
		// rather than the UI thread.
		mTimer.scheduleAtFixedRate(new TimerTask() 
		{
			@Override
			public void run() 
			{
				mThreadPoolRunLoop.Update();
			}
		}, 0, 500 );
		
		// The controllers of the running core, the ones the main menu's RefManager built with the
		// app's listeners: their callbacks come back as ContentManager notifications.
		mUserControllerInterface = RefManager.getInstance().getUserController();
		mBookControllerInterface = RefManager.getInstance().getBookController();
		mProductControllerInterface = RefManager.getInstance().getProductController();
		mAvatarControllerInterface = RefManager.getInstance().getAvatarController();
	}
	
	@Override
	protected void onDestroy()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * A util function that saves the certificate .pem 
	 * from assets folder into APPS/Data/<pkg_name> (/data/data/<pkg_name>) folder
	 */
	private void SaveCertPemFile()
	{
		Context context = getApplicationContext();
        String AssetFileName ="cacert.pem";

        // The copy is skipped, with only a log line, when the asset is not bundled; nothing later
        // checks that the file exists.
        if( context != null && FileExistInAssets(AssetFileName, context) )
        {
        	String Path = getApplicationContext().getApplicationInfo().dataDir; 
        	String CertFilePath = Path+"/"+AssetFileName;
        	File theFile = new File( CertFilePath );
        	// Any old copy is deleted first, so each launch writes the asset fresh instead of
        	// keeping a stale file.
        	if( theFile.exists() ) theFile.delete();
       
        	CopyAssets(context, AssetFileName, CertFilePath);	   		
        }
        else
        {
        	Log.i("TestActivity","Context is null or asset file doesnt exist");
        }
	}


	/**
	 * A helper function that copies the asset from Assets folder onto App's default directory.
	 * @param context context
	 * @param AssetFileName name of the asset file (with extension)
	 * @param toPath path on where you want asset file to be copied at. You should pass actual file name.
	 * @return 1 on success , 0 on error
	 */
	 private int CopyAssets(Context context, String AssetFileName, String toPath) 
	{
		AssetManager assetManager = context.getAssets();
	    int bytesRead = 0;
	    InputStream in = null;
	    OutputStream out= null;
	    int success = 0;

	    try 
	    {
	        in = assetManager.open(AssetFileName);
			File file = new File( toPath );          
			// The return value is ignored; the FileOutputStream below creates or truncates the
			// file anyway.
			file.createNewFile();
	        
	        out = new FileOutputStream(toPath);         
	        
	        // Copies in 1 KB chunks; for example, a 2,500 byte asset takes three reads of 1024,
	        // 1024 and 452 bytes.
	        byte[] buffer = new byte[1024];
	        while ((bytesRead = in.read(buffer)) != -1) 
	        {
	        	out.write(buffer, 0, bytesRead);
	        }
	        in.close();
	        out.flush();
	        out.close();
	        // Set only after every step succeeds; any exception leaves 0 and skips the close
	        // calls.
	        success = 1;
	    } 
	    catch (Exception e) 
	    { 
	        Log.e("tag", "CopyAssets" + e.getMessage());
	    }
	    
	    return success;
	}
	 
	 private boolean FileExistInAssets(String filename, Context context)
	 {
		 boolean result = false;

		 try
		 {
			 // Lists only the top level of the assets folder, so a file in a subfolder is reported
			 // as missing.
			 result =  Arrays.asList(context.getResources().getAssets().list("")).contains(filename);
		 }
		 catch (IOException e)
		 {
			Log.e("tag", "FileExistInAssets" + e.getMessage());
		 }
		 
		 return result;
	 }



	
	/**
	 * Launch the sync
	 * @param v current view
	 */
	public void onClickSyncButton(final View v)
	{
		Log.i("MainActivity", "Sync");
		
		// Each button handler vibrates first as feedback, before it calls the controller.
		VibrationManager.vibrate();
		
		// Sync
		
		//
		// Avatars
		//
		mAvatarControllerInterface.SyncAvatarsFromServer();
		
		//
		// ProfileRanks
		//
		mUserControllerInterface.SyncProfileRanksFromServer();
		
		//
		// BookBundles
		//
		mBookControllerInterface.SyncBookWithServer();
		
		//
		// ProductBundles
		//
		mProductControllerInterface.SyncProductBundlesWithServer();
	}
	
	/**
	 * Get the books
	 * @param v
	 */
	public void onClickGetBooksButton(final View v)
	{
		Log.i("MainActivity", "Get Books ###############");
		
		VibrationManager.vibrate();
		
		ArrayList<Book> books = mBookControllerInterface.GetBooks();
		
		// Logs only the titles; an empty list writes just the two marker lines.
		for(Book book : books)
		{
			Log.i("MainActivity", "[Book: Name: " + book.getTitle() + ".");
		}
		
		Log.i("MainActivity", "#########################");
	}
	
	/**
	 * Get the current user
	 * @param v current view
	 */
	public void onClickGetUser(final View v)
	{
		Log.i("MainActivity", "Get User");
		
		VibrationManager.vibrate();
		
		User user = mUserControllerInterface.GetCurrentUser();
		
		// A null user means nobody is logged in, so the test login runs; otherwise the profiles
		// are synced from the server.
		if(user != null)
		{
			//
			// Sync
			//
			mUserControllerInterface.SyncUserProfilesFromServer();
		}
		else
		{
			Log.e("MainActivity", "GetUser:: User not found.");
			
			// 
			// Login with userId (Test)
			//			
			mUserControllerInterface.Login("00000000-0000-0000-0000-000000000000");
		}
	}

	
	/**
	 * Get the current profile
	 * @param v
	 */
	public void onClickGetUserProfile(final View v)
	{
		Log.i("MainActivity", "Get User Profiles");
		
		VibrationManager.vibrate();
		
		// Select a user profile
		ArrayList<UserProfile> userProfiles = mUserControllerInterface.GetUserProfiles();
		// With no profiles nothing is selected; otherwise the first profile in the list is always
		// chosen.
		if(!userProfiles.isEmpty())
		{
			UserProfile profile = userProfiles.get(0);
			mUserControllerInterface.SelectUserProfile(profile.getProfileId());
			Log.i("MainActivity", "User Profile selected.");
		}
	}

	
	/**
	 * Read a book
	 * @param v
	 */
	public void onClickReadBook(final View v)
	{
		Log.i("MainActivity", "Read Book");
		
		VibrationManager.vibrate();
		
		// Uses a fixed book id, the same one used by the open handler below.
		Book book = mBookControllerInterface.GetBook("afb5e880-e28c-11e3-97d2-0a2fb3121544");
		mBookControllerInterface.ReadBook(book);
	}

	
	/**
	 * Open A Book using the Readium reader
	 * @param v
	 */
	public void onClickOpenBook(final View v)
	{
		Log.i("MainActivity", "Open Book");
		
		VibrationManager.vibrate();
		
		Book book = mBookControllerInterface.GetBook("afb5e880-e28c-11e3-97d2-0a2fb3121544");
		boolean isDownloaded = mBookControllerInterface.IsBookDownloaded(book);
		// Readium is opened only for a downloaded book; otherwise the click does nothing.
		if(isDownloaded)
		{			
			mBookControllerInterface.OpenBookReadium(book);
		}
	}


}
