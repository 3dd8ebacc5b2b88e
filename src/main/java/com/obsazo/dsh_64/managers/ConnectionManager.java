/*
 * Tracks whether the app can reach its server and moves it between ONLINE and three offline-type
 * modes, showing an alert and usually dispatching a notification when a switch happens. Mode
 * changes come from two sources: error notifications that arrive through notify once init has
 * registered this object with ContentManager, and a reachability probe that startRoutine runs
 * every ten seconds. Both sources end in changeOfflineMode, which needs m_Threshold offline
 * requests before it leaves ONLINE but returns to ONLINE at once. Offline switches also start a
 * timer that polls the server status every ten seconds until a switch back to ONLINE stops it. The
 * static ContentManager.OFFLINE_MODE flag mirrors the current mode for the rest of the app. init
 * must run first, because the mode switches use the context and system services it stores.
 */
package com.obsazo.dsh_64.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obsazo.dsh_64.helpers.DSHContentHelper;
import com.evtetec.ErrorCode;
import com.evtetec.User;
import com.evtetec.UserProfile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages App's Offline Mode, reachability verification and allows the flow to expect for Internet connectivity state 
 * without any change in the whole app.
 * 
 */
public class ConnectionManager implements ContentManager.NotificationListener
{
	public interface Callback
	{
		public void onInternetVerified();
	}
	
	/** Offline Mode States. **/
	public enum OFFLINE_MODE
	{
		ONLINE,
		OFFLINE,
		MAINTENANCE,
		SERVERNOTFOUND
	}
	
	// Public Constants 
	/** Class TAG. **/
	public final String TAG = getClass( ).getName( );
	
	// Private Members
	/** Class instance. **/
	private static ConnectionManager m_Instance;
	
	private Callback m_Callback;
	private Context m_Context;
	private int m_TryCount;
	/**
	 * Offline requests counted in m_TryCount must reach this value before the mode leaves ONLINE;
	 * setThreshold replaces it.
	 */
	private int m_Threshold = 3;
	private WifiManager m_WifiManager;
	private ConnectivityManager m_ConnectivityManager;
	private Timer m_MaintenanceTimer;
	private Timer m_ReachabilityTimer;
	
	private OFFLINE_MODE m_CurrentMode = OFFLINE_MODE.ONLINE;
	
	
	// Public Methods
	public static ConnectionManager getInstance( )
	{
		// If instance is not created yet
		if( m_Instance == null )
		{
			// Create new instance
			m_Instance = new ConnectionManager( );
		}

		// Return Class Instance
		return m_Instance;
	}
	
	/**
	 * Initializes the manager.
	 * @param i_Context App context
	 */
	public void init(final Context i_Context )
	{
		m_Context = i_Context;
		m_WifiManager = ( WifiManager )m_Context.getSystemService( Context.WIFI_SERVICE );
		m_ConnectivityManager = (ConnectivityManager) i_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Registration is what makes ContentManager deliver notifications to notify below.
		ContentManager.addNotificationListener( this );
	}
	
	/**
	 * Gets true of we are currently in ONLINE mode.
	 * 
	 * @return true if online, false if not
	 */
	public boolean isOnline() 
	{
		return (m_CurrentMode == OFFLINE_MODE.ONLINE);
	}
	
	@Override
	public void notify( final int i_NotificationType, final HashMap< String, Object > i_Data )
	{
		// Only types 810 and 917 are handled; any other type is ignored.
		switch( i_NotificationType )
		{
			case 810:
			{
				com.evtetec.Error _error = (com.evtetec.Error)i_Data.get( "error" );
				
				// An 810 notification without an "error" entry leaves the mode unchanged.
				if( _error != null )
				{
					activateOfflineMode( _error.getErrorCode( ) );
				}
			}
			break;
			
			case 917:
			{
				com.evtetec.Error _error = (com.evtetec.Error)i_Data.get( "error" ); 
				// A 917 notification switches back to ONLINE only when it carries no error.
				if( _error == null )
				{
					changeOfflineMode( OFFLINE_MODE.ONLINE );
				}
			}
			break;
		}
	}
	
	/**
	 * Activates offline mode and changes mode depending on error code.
	 * @param i_ErrorCode Current Connection error code
	 */
	public void activateOfflineMode( final ErrorCode i_ErrorCode )
	{
		Log.v( TAG , "activateOfflineMode" );
		
		// Error codes not listed here leave the mode unchanged.
		switch( i_ErrorCode )
		{
			case UNKNOWN:
			case REQUESTTIMEOUT:
				changeOfflineMode( OFFLINE_MODE.OFFLINE );
				break;
			case SERVERNOTFOUND:
				
				// Without an associated Wi-Fi network the server failure is treated as plain
				// OFFLINE; on Wi-Fi it gets its own mode and alert.
				if (!isWifi( )) 
				{
					changeOfflineMode( OFFLINE_MODE.OFFLINE );
				}
				else
				{
					changeOfflineMode( OFFLINE_MODE.SERVERNOTFOUND );
				}
				
				break;
			case SERVICEUNAVAILABLE:
			case NOTFOUND:
				changeOfflineMode( OFFLINE_MODE.MAINTENANCE );
				break;
		}
	}
	
	private void changeOfflineMode( final OFFLINE_MODE i_NewMode )
	{
		Log.v( TAG , "changeOfflineMode : " + m_CurrentMode.toString() + " > " + i_NewMode.toString() );
		
		// Requests for the current mode are dropped, and so is any move between two offline-type
		// modes, so once offline only a switch to ONLINE has any effect.
		if( i_NewMode != m_CurrentMode && 
			!( ( m_CurrentMode == OFFLINE_MODE.OFFLINE || m_CurrentMode == OFFLINE_MODE.MAINTENANCE || m_CurrentMode == OFFLINE_MODE.SERVERNOTFOUND ) && ( i_NewMode == OFFLINE_MODE.OFFLINE || i_NewMode == OFFLINE_MODE.MAINTENANCE || i_NewMode == OFFLINE_MODE.SERVERNOTFOUND ) ) )
		{
			// With the default threshold of 3 and a count of 0, the first offline request raises
			// the count to 1 and the second to 2, so both wait. The third raises it to 3, which is
			// not below 3, so the mode switches. An ONLINE request skips this check entirely.
			if( i_NewMode != OFFLINE_MODE.ONLINE && ++m_TryCount < m_Threshold )
			{
				Log.v( TAG , "Wait another error to change mode (" + String.valueOf( m_Threshold - m_TryCount ) + " more)." );
			}
			else
			{
				// The count restarts at zero after every real switch, so the next move to an
				// offline mode needs the full threshold again.
				m_TryCount = 0;
				m_CurrentMode = i_NewMode;
				
				switch( m_CurrentMode )
				{
					case ONLINE:
						
						ContentManager.OFFLINE_MODE = false;
						// Server-status polling is only needed while offline, so it stops here.
						stopMaintenanceRoutine();
						AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.ONLINE_MODE , null, m_Context );
						ContentManager.dispatchNotification( 3000, null );
						
					break;
					
					case OFFLINE:
						
						ContentManager.OFFLINE_MODE = true;
						startMaintenanceRoutine();
						
						// checkFirstLaunch returns true when there is no current user or no
						// profiles. In that case an internet-required alert is shown instead of
						// the offline one.
						if( checkFirstLaunch() )
						{
							AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.INTERNET_REQUIRED , null, m_Context );
						}
						else
						{
							User _user = DSHContentHelper.getCurrentUser();
							List< UserProfile > _profiles = RefManager.getInstance( ).getUserController().GetUserProfiles();
							// checkFirstLaunch has just returned false, but the user and profiles
							// are read again, and the offline alert is shown only if both are
							// present.
							if( _user == null || _profiles.size() == 0 )
							{
								ContentManager.dispatchNotification( 815, null );
							}
							else
							{
								AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.OFFLINE_MODE , null, m_Context );
								ContentManager.dispatchNotification( 3001 , null );
							}
						}
						
					break;
					
					case MAINTENANCE:
						
						ContentManager.OFFLINE_MODE = true;
						
						// The internet-required alert is chosen here only if Wi-Fi is also
						// disabled. If it is chosen, no polling starts, so nothing here will later
						// bring the mode back to ONLINE.
						if( checkFirstLaunch() && !m_WifiManager.isWifiEnabled() )
						{
							AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.INTERNET_REQUIRED , null, m_Context );
						}
						else
						{
							AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.MAINTENANCE , null, m_Context );
							startMaintenanceRoutine();
						}
					
					break;
					
					case SERVERNOTFOUND:
						
						ContentManager.OFFLINE_MODE = true;
						
						if( checkFirstLaunch() && !m_WifiManager.isWifiEnabled() )
						{
							AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.INTERNET_REQUIRED , null, m_Context );
						}
						else
						{
							AlertManager.getInstance( ).show( AlertManager.ALERT_TYPE.SERVER_NOT_FOUND, null, m_Context );
							startMaintenanceRoutine();
						}
						
					break;
				}
			}
		}
	}
	
	public void setListener(  final  Callback i_Listener )
	{
		m_Callback = i_Listener;
	}
	
	public void removeListener( )
	{
		m_Callback = null;
	}
	
	public void startRoutine( )
	{
		m_ReachabilityTimer = new Timer( );
		// A delay of 0 and a period of 10000 ms run the first probe at once and then one every ten
		// seconds. Each tick starts a new AsyncTask.
		m_ReachabilityTimer.scheduleAtFixedRate( new TimerTask( )
		{
			@Override
			public void run( )
			{
				new checkInternetTask().execute();
			}
		}, 0, 10000 );
	}
	
	public void stopRoutine( )
	{
		if( m_ReachabilityTimer != null )
		{
			m_ReachabilityTimer.cancel( );
			m_ReachabilityTimer.purge( );
			m_ReachabilityTimer = null;
		}
	}
	
	private void startMaintenanceRoutine( )
	{
		// Cancelling any earlier timer first keeps only one status poll running, even when several
		// offline switches happen in a row.
		stopMaintenanceRoutine();
		m_MaintenanceTimer = new Timer( );
		m_MaintenanceTimer.scheduleAtFixedRate( new TimerTask( )
		{
			@Override
			public void run( )
			{
				RefManager.getInstance().getServerStatusController().GetServerStatus();
			}
		}, 0, 10000 );
	}
	
	private void stopMaintenanceRoutine( )
	{
		if( m_MaintenanceTimer != null )
		{
			m_MaintenanceTimer.cancel( );
			m_MaintenanceTimer.purge( );
			m_MaintenanceTimer = null;
		}
	}
	
	private boolean checkFirstLaunch( )
	{
		boolean _toReturn = true;
		User _user = DSHContentHelper.getCurrentUser();
		if( _user != null )
		{
			List< UserProfile > _profiles = RefManager.getInstance( ).getUserController().GetUserProfiles();
			// Each profile whose getHoh is true is selected in turn, so if there are several, the
			// last one in the list remains selected.
			if( _profiles.size() != 0 )
			{
				_toReturn = false;
				for( UserProfile profile : _profiles )
				{
					if( profile.getHoh() == true )
					{
						RefManager.getInstance( ).getUserController().SelectUserProfile( profile.getProfileId() );
					}
				}
			}
		}
		
		return _toReturn;
	}
	
	private DialogInterface.OnClickListener getOfflineCallback( )
	{
		return new DialogInterface.OnClickListener( )
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				VibrationManager.vibrate();
				dialog.dismiss();
				ContentManager.dispatchNotification( 3001 , null );
			}
		};
	}

	public void setThreshold( int i_Threshold )
	{
		m_Threshold = i_Threshold;
	}
	
	/**
	 * Gets if a Wifi connection is up.
	 * 
	 * @return true if the connection is up
	 */
	public boolean isWifi( )
	{
		// A network id of -1 means Wi-Fi is on but not associated with a network, so both checks
		// are needed.
		return m_WifiManager.isWifiEnabled( ) && m_WifiManager.getConnectionInfo( ).getNetworkId( ) != -1;
	}
	
	/**
	 * Private class for verifying internet connectivity.
	 */
	private class checkInternetTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground( final Void... i_Params )
		{
			NetworkInfo _net = m_ConnectivityManager.getActiveNetworkInfo( );
			
			boolean _state = false;
			
			// The socket probe runs only when the system reports an active network that is
			// connected or connecting. Otherwise the result stays false without any network I/O.
			if( _net != null && _net.isConnectedOrConnecting( ) )
			{
				try
				{
					InetAddress _addr = InetAddress.getByName( "app-server.example" );
					SocketAddress _sockAddress = new InetSocketAddress(_addr, 80);
		
					Socket _sock = new Socket();
		
					try
					{
						// Connecting to port 80 with a 5000 ms timeout; a lookup or connect
						// failure throws before _state is set, so the result stays false.
						_sock.connect(_sockAddress, 5000);
					}
					finally
					{
						_sock.close();
					}
					
					_state = true;
				}
				catch (Exception e)
				{
					
				}
			}
			
			return _state;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
        protected void onPostExecute(Boolean result)
		{
			// AsyncTask runs onPostExecute on the main thread, so the mode changes and alerts
			// triggered by the probe happen there.
			onInternetVerified(result);
        }
	}
	
	/**
	 * Signals the change in the verification of internet Connectivity.
	 * 
	 * @param isInternetUp true if the internet is up, false otherwise
	 */
	protected void onInternetVerified( final boolean isInternetUp )
	{
		if (!isInternetUp)
		{
			if (!ContentManager.OFFLINE_MODE) 
			{
				Log.v(TAG, ":: State changed.");
				
				// changeOfflineMode sets the flag once the mode actually changes, so failures below
				// the threshold keep being counted.
				changeOfflineMode(OFFLINE_MODE.OFFLINE);
			} 
		} 
		else 
		{
			// Success matters only while the shared flag says offline. Clearing the flag and
			// asking for ONLINE bypasses the failure threshold, so one good probe is enough to
			// restore the online mode.
			if (ContentManager.OFFLINE_MODE)
			{
				Log.v(TAG, ":: State changed.");
				
				ContentManager.OFFLINE_MODE = false;
				changeOfflineMode(OFFLINE_MODE.ONLINE);
			}
		}
	}
}
